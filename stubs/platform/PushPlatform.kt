package platform

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Push part of the platform stand-in: registers push tokens (/tokens), keeps each token's push and
 * night status (/tokens/status: POST sets, GET reads), lists the topic codes for the device's
 * language (/topic/code/list) and subscribes a token to the topics its language and status give
 * (/topics/subscription).
 */
object PushPlatform {
    class Token(var language: String, var status: Int = 1, var nightStatus: Int = 0, var topics: List<String> = listOf())

    /** The registered push tokens and their state, by token. */
    val tokens = mutableMapOf<String, Token>()

    fun handle(request: PlatformServer.Request): PlatformServer.Response? {
        if (!request.host.endsWith("push.platform.example")) return null
        // "Bearer CLIENT_ID[:ACCESS_TOKEN][::PUSH_TOKEN]", the push token URL-encoded.
        val authorization = (request.header("Authorization") ?: "").removePrefix("Bearer ")
        if (authorization.substringBefore(":").isEmpty()) return fail(401, "Unauthorized", "no client id")
        val pushToken = if (authorization.contains("::")) URLDecoder.decode(authorization.substringAfterLast("::"), "UTF-8") else ""
        val language = (request.header("Device-info") ?: "").split("; ")
            .firstOrNull { it.startsWith("language=") }?.substringAfter("=") ?: ""
        return synchronized(tokens) {
            val token = tokens[pushToken]
            when ("${request.method} ${request.path}") {
                "POST /tokens" -> {
                    val body = request.json()
                    val registered = body.optString("token")
                    if (registered.isEmpty()) return@synchronized fail(400, "BadRequest", "no token")
                    tokens.getOrPut(registered) { Token(body.optString("language")) }.language = body.optString("language")
                    ok(JSONObject())
                }
                "POST /tokens/status" -> if (token == null) unknownToken() else {
                    val body = request.json()
                    token.status = body.getInt("status")
                    token.nightStatus = body.getInt("night_status")
                    ok(JSONObject())
                }
                "GET /tokens/status" -> if (token == null) unknownToken() else
                    ok(JSONObject().put("status", token.status).put("night_status", token.nightStatus))
                "GET /topic/code/list" ->
                    ok(JSONObject().put("list", JSONArray(topicCodes(language).map { JSONObject().put("topic_name", it) })))
                "POST /topics/subscription" -> if (token == null) unknownToken() else {
                    token.language = language
                    val (notices, nightNotices) = topicCodes(language)
                    token.topics = when {
                        token.status != 1 -> listOf()
                        token.nightStatus == 1 -> listOf(notices, nightNotices)
                        else -> listOf(notices)
                    }
                    ok(JSONObject())
                }
                else -> null
            }
        }
    }

    /** The topics of a language: notices, then night-time notices. */
    private fun topicCodes(language: String) = listOf("notice_$language", "night_$language")

    private fun ok(result: JSONObject) = PlatformServer.Response(200, PlatformServer.ok(result))

    private fun unknownToken() = fail(404, "NotFound", "unknown push token")

    private fun fail(code: Int, type: String, description: String) =
        PlatformServer.Response(200, PlatformServer.error(code, type, description))
}
