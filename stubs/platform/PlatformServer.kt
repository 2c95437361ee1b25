package platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the platform servers the SDK calls (branch/domains, auth, account, payment, push,
 * debug log): one HTTPS server on this machine, port 443, that the SDK's hosts reach through the
 * JVM settings of the build (jdk.net.hosts.file, javax.net.ssl.trustStore; see README); it listens
 * on the address that the hosts file gives the platform's names. Each part
 * of the platform answers its own endpoints from the request and a little in-memory state, in the
 * envelope the SDK parses. Start it before a test class or the example and stop it after: every
 * Robolectric class loader has its own copy.
 */
object PlatformServer {
    class Request(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String
    ) {
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
        fun header(name: String): String? = headers[name.lowercase()]
        override fun toString() = "$method https://$host$path $body"
    }

    class Response(val httpStatus: Int, val body: String)

    /** Each part answers the requests it knows and returns null for the others. */
    private val parts: List<(Request) -> Response?> = listOf(
        PushPlatform::handle,
        PaymentPlatform::handle,
        AuthPlatform::handle,
        CorePlatform::handle
    )

    /** Answers a test puts before the parts' (replies a working server never gives); the test clears it. */
    val overrides = mutableListOf<(Request) -> Response?>()

    /** Every request received, as "METHOD https://host/path body", for the host to inspect. */
    val received = mutableListOf<String>()
    private var server: HttpsServer? = null

    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("platform.keystore")).use { keyStore.load(it, password) }
        val keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        keyManagerFactory.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(keyManagerFactory.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("branch.platform.example"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> serve(exchange) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val response = try {
            val uri = exchange.requestURI
            val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                val (key, value) = it.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val request = Request(
                exchange.requestMethod,
                (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(":"),
                uri.path,
                query,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            synchronized(received) { received.add(request.toString()) }
            (overrides + parts).firstNotNullOfOrNull { it(request) } ?: Response(404, error(404, "NotFound", "no endpoint ${request.path}"))
        } catch (e: Exception) {
            Response(500, error(500, "ServerError", e.toString()))
        }
        val bytes = response.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(response.httpStatus, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The success envelope: {"status":1,"result":...}; statusKey is the key the caller's parser reads. */
    fun ok(result: Any, statusKey: String = "status"): String =
        JSONObject().put(statusKey, 1).put("result", result).toString()

    /** The error envelope: {"status":0,"error":{"errorCode":..,"errorType":..,"errorDescription":..}}. */
    fun error(code: Int, type: String, description: String, statusKey: String = "status"): String =
        JSONObject().put(statusKey, 0).put(
            "error",
            JSONObject().put("errorCode", code).put("errorType", type).put("errorDescription", description)
        ).toString()
}
