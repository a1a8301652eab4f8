package com.genexus.android.core.externalapi

import com.genexus.android.core.actions.ApiAction
import com.genexus.android.core.externalobjects.analytics.crashlytics.CrashlyticsAPI

/**
 * Finds an external object by its object name and creates it for an action.
 */
object ExternalApiFactory {
    private val constructors = mapOf<String, (ApiAction) -> ExternalApi>(
        CrashlyticsAPI.OBJECT_NAME to ::CrashlyticsAPI
    )

    /**
     * Names not in the map give null; each call creates a new instance.
     */
    fun createInstance(objectName: String, action: ApiAction): ExternalApi? = constructors[objectName]?.invoke(action)
}
