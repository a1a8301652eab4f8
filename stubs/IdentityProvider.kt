/*
 * Stand-in for the super app's identity provider: a local HTTP server that issues mini app tokens and
 * answers scope checks, at tokenUrl and scopesUrl with the super app's token, and as the super app's
 * procedures under /rest/<name>. A refused request gets an error status and Messages.
 */
package com.genexus.android.stubs

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.ProcedureDefinition
import com.genexus.android.core.base.metadata.ProcedureParameter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an HTTP server on a free loopback port from construction until close, counting every
 * request and routing it by path: paths outside /rest/ need an Authorization value, after its
 * first space, equal to superAppToken; token paths hand out random access and refresh tokens, and
 * each refresh token works once; scope paths report the mini app's entry in scopes. superApp()
 * declares matching procedure metadata, each ending with a Messages output.
 */
class IdentityProvider(private val superAppToken: String) : AutoCloseable {
    companion object {
        const val TOKEN_PROCEDURE = "GetMiniAppToken"
        const val SCOPES_PROCEDURE = "GetMiniAppScopes"
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val refreshTokens = HashSet<String>()
    val url = "http://127.0.0.1:${server.address.port}"
    val tokenUrl = "$url/token"
    val scopesUrl = "$url/scopes"
    /** The scopes given to each mini app, by id. */
    val scopes = HashMap<String, String>()
    var lifetimeSeconds = 3600
    val requests = AtomicInteger()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The super app, with its token and scopes procedures defined. */
    fun superApp() = GenexusApplication("SuperApp", url).apply {
        fun parameters(inputs: List<String>, outputs: List<String>) =
            inputs.map { ProcedureParameter(it, false) } + outputs.map { ProcedureParameter(it, true) } + ProcedureParameter("Messages", true)
        definition.procedures[TOKEN_PROCEDURE] = ProcedureDefinition(TOKEN_PROCEDURE, parameters(listOf("miniapp_id", "grant_type", "refresh_token"),
            listOf("access_token", "token_type", "refresh_token", "user_guid", "scope", "expires_in")))
        definition.procedures[SCOPES_PROCEDURE] = ProcedureDefinition(SCOPES_PROCEDURE, parameters(listOf("miniapp_id"), listOf("is_allowed", "scope")))
    }

    private fun handle(exchange: HttpExchange) {
        requests.incrementAndGet()
        val path = exchange.requestURI.path
        val request = JSONObject(exchange.requestBody.reader().readText())
        val miniAppId = request.optString("miniapp_id")
        val (status, answer) = when {
            !path.startsWith("/rest/") && exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ') != superAppToken ->
                refuse(401, "Invalid super app token")
            path == "/token" || path == "/rest/$TOKEN_PROCEDURE" -> token(miniAppId, request)
            path == "/scopes" || path == "/rest/$SCOPES_PROCEDURE" ->
                200 to JSONObject().put("is_allowed", miniAppId in scopes).put("scope", scopes[miniAppId])
            else -> refuse(404, "Unknown service '$path'")
        }
        val body = answer.toString().toByteArray()
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun token(miniAppId: String, request: JSONObject): Pair<Int, JSONObject> {
        when (request.optString("grant_type")) {
            "authorization" -> {}
            "refresh_token" -> if (!refreshTokens.remove(request.optString("refresh_token"))) return refuse(400, "Unknown refresh token")
            else -> return refuse(400, "Unsupported grant type")
        }
        val refreshToken = UUID.randomUUID().toString().also { refreshTokens.add(it) }
        return 200 to JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer")
            .put("refresh_token", refreshToken).put("user_guid", UUID.nameUUIDFromBytes(miniAppId.toByteArray()).toString())
            .put("scope", scopes[miniAppId]).put("expires_in", lifetimeSeconds)
    }

    private fun refuse(status: Int, description: String) =
        status to JSONObject().put("Messages", JSONArray().put(JSONObject().put("Type", 1).put("Description", description)))

    override fun close() = server.stop(0)
}
