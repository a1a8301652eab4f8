/*
 * Keeps named values in insertion order; a missing name and a stored null both read back as null.
 */
package com.genexus.android.core.base.model

/**
 * Named values.
 */
open class PropertiesObject {
    val properties = LinkedHashMap<String, Any?>()

    fun setProperty(name: String, value: Any?) {
        properties[name] = value
    }

    fun getProperty(name: String): Any? = properties[name]
}

/**
 * A list of entities.
 */
class EntityList : ArrayList<PropertiesObject>()
