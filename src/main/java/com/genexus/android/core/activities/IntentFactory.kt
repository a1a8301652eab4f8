/*
 * Builds the Intent that opens a panel in this app: an implicit panel action limited to the app's
 * own package, with the panel name, the connectivity and the parameters as extras.
 */
package com.genexus.android.core.activities

import android.content.Context
import android.content.Intent
import com.genexus.android.core.base.metadata.IViewDefinition
import com.genexus.android.core.base.metadata.enums.Connectivity

object IntentFactory {
    const val ACTION_PANEL = "com.genexus.android.core.action.PANEL"
    const val EXTRA_PANEL = "Panel"
    /**
     * Holds the enum's name, such as "Online", not its ordinal.
     */
    const val EXTRA_CONNECTIVITY = "Connectivity"
    /**
     * A null parameter list is stored as a null extra, so getStringArrayListExtra returns null for
     * it.
     */
    const val EXTRA_PARAMETERS = "Parameters"

    /**
     * An Intent for the app's panel activity, carrying the panel name, connectivity and parameters.
     */
    fun getIntent(context: Context, view: IViewDefinition, connectivity: Connectivity, parameters: List<String>?): Intent =
        Intent(ACTION_PANEL).setPackage(context.packageName)
            .putExtra(EXTRA_PANEL, view.name)
            .putExtra(EXTRA_CONNECTIVITY, connectivity.name)
            .putStringArrayListExtra(EXTRA_PARAMETERS, parameters?.let { ArrayList(it) })
}
