/*
 * Calls a server procedure by posting its input properties as JSON to the application's server and
 * copying the answer's fields back into the same PropertiesObject. ApplicationServer only hands
 * out ServerProcedure objects bound to the application and a procedure name.
 */
package com.genexus.android.core.base.metadata

import com.genexus.android.core.base.application.OutputMessage
import com.genexus.android.core.base.application.OutputMessages
import com.genexus.android.core.base.model.PropertiesObject
import com.genexus.android.core.base.serialization.NodeObject
import com.genexus.android.core.base.services.Services
import java.io.IOException
import org.json.JSONObject

/**
 * The server of an application, whose procedures are called as REST services.
 */
class ApplicationServer(private val application: GenexusApplication) {
    fun getProcedure(name: String) = ServerProcedure(application, name)
}

/**
 * isOk follows the HTTP status check; messages is null when the answer has no "Messages" array.
 */
class ProcedureResult(val isOk: Boolean, val messages: OutputMessages?)

class ServerProcedure(private val application: GenexusApplication, private val name: String) {
    /**
     * Posts the input properties to <server>/rest/<name> and writes the answer's fields back into them.
     */
    fun execute(properties: PropertiesObject): ProcedureResult {
        val response = try {
            Services.HttpService.postJson(application, "${application.serverUrl}/rest/$name", JSONObject(properties.properties), emptyMap())
        } catch (e: IOException) {
            Services.Log.error("Procedure", "Error calling procedure '$name'", e)
            return ProcedureResult(false, OutputMessages().apply { add(OutputMessage(1, e.toString())) })
        }
        val json = (response.Data as? NodeObject)?.json
        // Each top-level key of the answer overwrites the property of that name, and JSON null
        // becomes Kotlin null. Properties the answer lacks keep their input values, and a body
        // that is not JSON changes nothing.
        json?.keys()?.forEach { key -> properties.setProperty(key, json.opt(key).takeIf { it != JSONObject.NULL }) }
        return ProcedureResult(response.responseOk, OutputMessages.fromRequestResult(response.Data))
    }
}
