/*
 * Converts between a server result's "Messages" JSON array and a list of typed messages, in both
 * directions, through the node wrappers and Services.Serializer.
 */
package com.genexus.android.core.base.application

import com.genexus.android.core.base.serialization.INodeCollection
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.serialization.NodeCollection
import com.genexus.android.core.base.services.Services

/**
 * A message returned by a server call; type 0 is a warning, 1 an error.
 */
class OutputMessage(val type: Int, val description: String?)

/**
 * The messages returned by a server call, read from and written to its "Messages" list.
 */
class OutputMessages : ArrayList<OutputMessage>() {
    companion object {
        private const val FIELD_TYPE = "Type"
        private const val FIELD_DESCRIPTION = "Description"

        /**
         * Returns null when the result is null or has no "Messages" array, and an empty list for
         * an empty array. A node without Type gets 0 from optInt, so it reads as a warning.
         */
        fun fromRequestResult(result: INodeObject?): OutputMessages? {
            val list = result?.optCollection("Messages") ?: return null
            return OutputMessages().apply {
                for (i in 0 until list.count()) {
                    val node = list.getNode(i)
                    add(OutputMessage(node.optInt(FIELD_TYPE), node.getString(FIELD_DESCRIPTION)))
                }
            }
        }

        /**
         * A null Description goes to put, which drops the key, and fromRequestResult reads the
         * missing key back as null.
         */
        fun toNodeCollection(messages: OutputMessages?): INodeCollection? {
            messages ?: return null
            return NodeCollection().apply {
                for (message in messages) {
                    add(Services.Serializer.createNode().apply {
                        put(FIELD_TYPE, message.type)
                        put(FIELD_DESCRIPTION, message.description)
                    })
                }
            }
        }
    }
}
