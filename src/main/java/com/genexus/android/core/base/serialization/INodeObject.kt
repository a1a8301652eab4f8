/*
 * Wraps org.json objects and arrays behind small interfaces, so code can read typed fields and
 * build nested JSON without using JSONObject directly. NodeObject and NodeCollection change the
 * JSON they hold.
 */
package com.genexus.android.core.base.serialization

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON object node.
 */
interface INodeObject {
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun optInt(name: String): Int
    fun optCollection(name: String): INodeCollection?
    fun put(name: String, value: Any?)
}

/**
 * A JSON array of object nodes.
 */
interface INodeCollection {
    fun count(): Int
    fun getNode(index: Int): INodeObject
    fun add(node: INodeObject)
}

class NodeObject(val json: JSONObject = JSONObject()) : INodeObject {
    /**
     * Missing keys and JSON null give null; getString coerces other values, so a number 5 reads as
     * "5".
     */
    override fun getString(name: String) = if (json.isNull(name)) null else json.getString(name)
    override fun getBoolean(name: String) = json.optBoolean(name)
    override fun optInt(name: String) = json.optInt(name)
    override fun optCollection(name: String) = json.optJSONArray(name)?.let { NodeCollection(it) }

    override fun put(name: String, value: Any?) {
        // A NodeCollection is unwrapped to its JSONArray so it nests as a real array; a null value
        // removes the key.
        json.put(name, if (value is NodeCollection) value.json else value)
    }
}

class NodeCollection(val json: JSONArray = JSONArray()) : INodeCollection {
    override fun count() = json.length()
    override fun getNode(index: Int): INodeObject = NodeObject(json.getJSONObject(index))

    override fun add(node: INodeObject) {
        // Only a NodeObject can be added, because its JSONObject is what gets appended.
        json.put((node as NodeObject).json)
    }
}
