package com.genexus.android.analytics

import com.genexus.android.core.base.model.PropertiesObject

/**
 * Turns one item of a key-value list into its key and value: the item's "Key" and "Value" properties.
 */
class DefaultAnalyticsParameterProcessor : (PropertiesObject) -> Pair<String, Any?> {
    /**
     * The key goes through toString, so a missing "Key" becomes the text "null".
     */
    override fun invoke(item: PropertiesObject) = Pair(item.getProperty("Key").toString(), item.getProperty("Value"))
}
