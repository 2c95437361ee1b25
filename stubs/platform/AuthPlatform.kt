package platform

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import kotlin.random.Random

/**
 * Auth part of the platform stand-in: the auth host (login, auto-login, user info, token reissue
 * and delete, OTP prepare, TOTP verification state) and the account host (terms, guest link,
 * deactivation and its revoke, user-id check), from the request and in-memory state. A new guest
 * gets an id and keeps it; a provider account is found by its token's subject; each login issues
 * a token pair that later calls must present; terms, link and deactivation change the user.
 */
object AuthPlatform {
    private const val GUEST = 0
    private const val INVALID_REQUEST = -100
    private const val INVALID_TOKEN = -101
    private const val INVALID_CLIENT = -102
    private const val NOT_FOUND_GUEST = -141
    private const val ALREADY_EXISTS_USER = -142
    private const val NOT_DEACTIVATED = -143
    private const val NOT_GUEST = -148
    private const val ALREADY_LINKED_GUEST = -149
    private const val TOTP_URL = "https://auth.platform.example/totp/verify"

    class User(val id: String, var joinType: Int) {
        var guestId = ""
        var appId = ""
        var policyAgreed = false
        var deactivated = false
        val verificationRequired = true
    }

    private class Session(val user: User, val accessToken: String, val refreshToken: String)

    private val users = mutableMapOf<String, User>()
    private val guests = mutableMapOf<String, User>()
    private val providerAccounts = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, Session>()
    private var issued = 0

    fun handle(request: PlatformServer.Request): PlatformServer.Response? = synchronized(this) {
        val body = when (request.host to request.path) {
            "auth.platform.example" to "/auth/login" -> login(request)
            "auth.platform.example" to "/auth/auto-login" -> autoLogin(request)
            "auth.platform.example" to "/user/infos" -> userInfos(request)
            "auth.platform.example" to "/oauth/access-token/reissue" -> reissue(request)
            "auth.platform.example" to "/oauth/access-token/resource/delete" -> deleteToken(request)
            "auth.platform.example" to "/auth/prepare" -> prepare(request)
            "auth.platform.example" to "/users/verifications" -> verifications(request)
            "account.platform.example" to "/user/policy" -> agreePolicy(request)
            "account.platform.example" to "/auth/link/guest" -> linkGuest(request)
            "account.platform.example" to "/user/deactivate" -> deactivate(request, true)
            "account.platform.example" to "/user/deactivate/revoke" -> deactivate(request, false)
            "account.platform.example" to "/verify/user/id" -> verifyUserId(request)
            else -> return null
        }
        PlatformServer.Response(200, body)
    }

    private fun error(code: Int, type: String, description: String) = PlatformServer.error(code, type, description)

    /** The parts of "Bearer clientId:accessToken:refreshToken..." (missing parts are empty). */
    private fun credentials(request: PlatformServer.Request): List<String> =
        (request.header("Authorization") ?: "").removePrefix("Bearer ").split(":") + listOf("", "", "")

    private fun session(accessToken: String, refreshToken: String? = null): Session? =
        sessions[accessToken]?.takeIf { refreshToken == null || it.refreshToken == refreshToken }

    /** The account a provider token names: the subject of an OpenID token, else the token itself. */
    private fun subject(token: String): String = try {
        JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).getString("sub")
    } catch (e: Exception) {
        token
    }

    private fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    private fun issue(user: User): Session {
        issued++
        val payload = JSONObject().put("weplat_user_id", user.id).put("n", issued)
        val access = encode("""{"alg":"none"}""") + "." + encode(payload.toString()) + ".platform"
        val session = Session(user, access, "refresh-$issued-${user.id}")
        sessions[access] = session
        return session
    }

    /**
     * expires_in always says 3600 seconds, yet a session here stays valid until autoLogin or
     * deleteToken removes its access token, whereas under OAuth 2.0 that value is the token's
     * lifetime.
     */
    private fun tokenInfo(session: Session) = JSONObject()
        .put("access_token", session.accessToken)
        .put("refresh_token", session.refreshToken)
        .put("expires_in", "3600")

    private fun userInfo(user: User) = JSONObject()
        .put("user_id", user.id)
        .put("join_type", user.joinType)
        .put("policy_agree", if (user.policyAgreed) 1 else 0)
        .put("blocked", 0)
        .put("quit", if (user.deactivated) 1 else 0)

    private fun device(request: PlatformServer.Request) = JSONObject().apply {
        (request.header("Device-info") ?: "").split(";").map { it.trim() }.filter { it.contains("=") }
            .forEach { put(it.substringBefore("="), it.substringAfter("=")) }
    }

    /** A new token pair for the user, in the shape the SDK's login parser reads. */
    private fun loginResult(request: PlatformServer.Request, user: User, appId: String, gameEnv: String): String {
        user.appId = appId
        val locale = device(request).optString("locale")
        val result = JSONObject()
            .put("token_info", tokenInfo(issue(user)))
            .put("constant_data", JSONObject().put("app_id", appId).put("game_env", gameEnv))
            .put(
                "user_infos", JSONObject()
                    .put("user_info", userInfo(user))
                    .put("refund_blocks", JSONArray())
                    .put("two_factor_status", 0)
                    .put("verification_info", JSONObject().put("required", user.verificationRequired).put("url", TOTP_URL))
            )
            .put("login_country", locale.substringAfter("_", ""))
            .put("login_guest_id", user.guestId.takeIf { user.joinType == GUEST } ?: "")
        return PlatformServer.ok(result)
    }

    private fun newUser(joinType: Int) = User("${100000 + users.size + 1}", joinType).also { users[it.id] = it }

    private fun login(request: PlatformServer.Request): String {
        if (credentials(request)[0].isEmpty()) return error(INVALID_CLIENT, "InvalidClient", "no client id")
        val json = request.json()
        val authType = json.optInt("auth_type", -1)
        val user = if (authType == GUEST) {
            val guest = json.optJSONObject("guest") ?: return error(INVALID_REQUEST, "InvalidRequest", "no guest")
            val guestId = guest.optString("id")
            if (guestId.isEmpty() && guest.optBoolean("new_user")) {
                newUser(GUEST).also {
                    it.guestId = "guest-" + it.id
                    guests[it.guestId] = it
                }
            } else {
                val known = guests[guestId] ?: return error(NOT_FOUND_GUEST, "NotFoundGuest", "no guest $guestId")
                if (known.joinType != GUEST) return error(ALREADY_LINKED_GUEST, "AlreadyLinkedGuest", "guest $guestId is linked")
                known
            }
        } else {
            val token = json.optJSONObject("oauth_token")?.let { it.optString("id_token", it.optString("access_token")) } ?: ""
            if (authType < 0 || token.isEmpty()) return error(INVALID_REQUEST, "InvalidRequest", "no provider token")
            providerAccounts.getOrPut("$authType:${subject(token)}") { newUser(authType) }
        }
        return loginResult(request, user, json.optString("app_id"), json.optString("game_env"))
    }

    private fun autoLogin(request: PlatformServer.Request): String {
        val (_, access, refresh) = credentials(request)
        val session = session(access, refresh) ?: return error(INVALID_TOKEN, "InvalidToken", "unknown token pair")
        sessions.remove(access)
        val json = request.json()
        return loginResult(request, session.user, json.optString("app_id"), json.optString("game_env"))
    }

    private fun userInfos(request: PlatformServer.Request): String {
        val (_, access, refresh) = credentials(request)
        val user = session(access, refresh)?.user ?: return error(INVALID_TOKEN, "InvalidToken", "unknown token pair")
        val result = JSONObject()
            .put("user_info", userInfo(user))
            .put("device", device(request))
            .put("services", JSONArray().put(JSONObject().put("app_id", user.appId)))
            .put("refund_blocks", JSONArray())
            .put("is_white_list", false)
            .put("captcha", false)
        return PlatformServer.ok(result)
    }

    private fun reissue(request: PlatformServer.Request): String {
        val (_, access, refresh) = credentials(request)
        val session = session(access, refresh) ?: return error(INVALID_TOKEN, "InvalidToken", "unknown token pair")
        return PlatformServer.ok(JSONObject().put("token_info", tokenInfo(issue(session.user))))
    }

    private fun deleteToken(request: PlatformServer.Request): String {
        val session = sessions.remove(request.query["access_token"] ?: "")
            ?: return error(INVALID_TOKEN, "InvalidToken", "unknown access token")
        return PlatformServer.ok(JSONObject().put("userkey", session.user.id).put("isSuccess", "true"))
    }

    private fun prepare(request: PlatformServer.Request): String {
        if (credentials(request)[0].isEmpty()) return error(INVALID_CLIENT, "InvalidClient", "no client id")
        val otp = "%06d".format(Random.nextInt(1000000))
        return PlatformServer.ok(JSONObject().put("otp", otp).put("webview_url", "https://auth.platform.example/otp?otp=$otp"))
    }

    private fun verifications(request: PlatformServer.Request): String {
        val user = users[request.query["user_id"] ?: ""] ?: return error(INVALID_REQUEST, "InvalidRequest", "unknown user")
        return PlatformServer.ok(JSONObject().put("verification_required", user.verificationRequired))
    }

    private fun agreePolicy(request: PlatformServer.Request): String {
        val user = session(credentials(request)[1])?.user ?: return error(INVALID_TOKEN, "InvalidToken", "unknown access token")
        user.policyAgreed = true
        return PlatformServer.ok(JSONObject().put("policy_agree", 1))
    }

    private fun linkGuest(request: PlatformServer.Request): String {
        val user = session(credentials(request)[1])?.user ?: return error(INVALID_TOKEN, "InvalidToken", "unknown access token")
        val json = request.json()
        val guestId = json.optJSONObject("guest")?.optString("id") ?: ""
        val guest = guests[guestId] ?: return error(NOT_FOUND_GUEST, "NotFoundGuest", "no guest $guestId")
        if (guest.joinType != GUEST) return error(ALREADY_LINKED_GUEST, "AlreadyLinkedGuest", "guest $guestId is linked")
        if (guest !== user) return error(NOT_GUEST, "NotGuestAccount", "the token is not the guest's")
        val authType = json.optInt("auth_type", -1)
        val token = json.optJSONObject("oauth_token")?.let { it.optString("id_token", it.optString("access_token")) } ?: ""
        if (authType <= GUEST || token.isEmpty()) return error(INVALID_REQUEST, "InvalidRequest", "no provider token")
        val key = "$authType:${subject(token)}"
        if (providerAccounts.containsKey(key)) return error(ALREADY_EXISTS_USER, "AlreadyExistsUser", "the account has a user")
        guest.joinType = authType
        providerAccounts[key] = guest
        return PlatformServer.ok(JSONObject().put("user_id", guest.id).put("join_type", authType))
    }

    private fun deactivate(request: PlatformServer.Request, deactivate: Boolean): String {
        val user = session(credentials(request)[1])?.user ?: return error(INVALID_TOKEN, "InvalidToken", "unknown access token")
        if (!deactivate && !user.deactivated) return error(NOT_DEACTIVATED, "NotDeactivated", "the user is active")
        user.deactivated = deactivate
        return PlatformServer.ok(JSONObject().put("user_id", user.id).put("quit", if (deactivate) 1 else 0))
    }

    private fun verifyUserId(request: PlatformServer.Request): String {
        val user = users[request.query["uid"] ?: ""] ?: return error(INVALID_REQUEST, "InvalidRequest", "unknown user")
        return PlatformServer.ok(JSONObject().put("userkey", "user-${user.id}").put("app_code", user.appId))
    }
}
