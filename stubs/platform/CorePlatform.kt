package platform

import gualrdi.NativeBridge
import org.json.JSONObject

/**
 * Core part of the platform stand-in: the branch-domains endpoint, which answers the host URLs of
 * auth, account, payment and push (all pointing back at this stand-in), and the debug-log endpoint,
 * which keeps each log it receives.
 */
object CorePlatform {
    /** The debug logs received, as their JSON text. */
    val logs = mutableListOf<String>()

    fun handle(request: PlatformServer.Request): PlatformServer.Response? = when {
        request.path == "/sdk/branch/domains" && request.host.endsWith("branch.platform.example") -> {
            // The status key is the one NetworkRepository reads. The client id comes as "Bearer <id>:".
            val clientId = (request.header("Authorization") ?: "").removePrefix("Bearer ").removeSuffix(":")
            if (clientId.isBlank()) {
                PlatformServer.Response(401, PlatformServer.error(401, "Unauthorized", "no client id", NativeBridge.getString(735)))
            } else {
                PlatformServer.Response(200, PlatformServer.ok(domains(), NativeBridge.getString(735)))
            }
        }
        request.path == "/log/sdk" && request.host.endsWith("log.sdk.example") -> {
            synchronized(logs) { logs.add(request.body) }
            PlatformServer.Response(200, PlatformServer.ok(JSONObject()))
        }
        else -> null
    }

    private fun domains() = JSONObject()
        .put("auth", "https://auth.platform.example")
        .put("account", "https://account.platform.example")
        .put("payment", "https://payment.platform.example")
        .put("push", "https://push.platform.example")
}
