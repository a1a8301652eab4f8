/*
 * Builds an ordered key-value map from an entity list through a processor; a repeated key keeps
 * its first position and the last item's value.
 */
package com.genexus.android.core.base.utils

import com.genexus.android.core.base.model.EntityList
import com.genexus.android.core.base.model.PropertiesObject

/**
 * Ordered key-value pairs.
 */
class KeysAndValues : LinkedHashMap<String, Any?>() {
    companion object {
        fun fromEntityList(list: EntityList, processor: (PropertiesObject) -> Pair<String, Any?>) =
            KeysAndValues().apply { putAll(list.map(processor)) }
    }
}
