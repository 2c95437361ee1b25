package platform

import gualrdi.V
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Payment part of the platform stand-in: the payment endpoints of BillingPlatform (`/pay/key`,
 * `/pay/receipt`, ...) and of BillingPlatformV1 (`/pay/<version>/<store>/...`). It issues a payment
 * key per request and remembers it, checks each receipt against the keys issued, tracks delivery
 * and consumption, and keeps refund blocks per user (a refunded payment blocks its user until a
 * refund re-purchase of it is verified).
 */
object PaymentPlatform {
    class Payment(val key: String, val uid: String, val productId: String, val billingType: Int, val refundOf: String) {
        var receipt = ""
        var state = "issued" // issued, verified, delivered, consumed, refunded
    }

    class RefundBlock(val uid: String, val paymentKey: String, val productId: String, val billingType: Int)

    /** Payment keys issued, by key. */
    val payments = linkedMapOf<String, Payment>()
    /** Refund blocks of every user. */
    val refundBlocks = mutableListOf<RefundBlock>()
    private var issued = 0

    /** Restore codes: the receipt's item was delivered (-448), consumed (-449) or refunded (-450). */
    private val restoreCodes = mapOf("delivered" to -448, "consumed" to -449, "refunded" to -450)
    private val storeCodes = mapOf("google" to 1, "onestore" to 2, "galaxystore" to 3)

    /** The store refunded this payment: its user is blocked until a refund re-purchase of it. */
    fun refund(paymentKey: String) = synchronized(this) {
        val payment = payments.getValue(paymentKey)
        payment.state = "refunded"
        refundBlocks.add(RefundBlock(payment.uid, payment.key, payment.productId, payment.billingType))
    }

    fun handle(request: PlatformServer.Request): PlatformServer.Response? {
        if (!request.host.endsWith("payment.platform.example") || !request.path.startsWith("/pay/")) return null
        val body = body(request)
        val segments = request.path.removePrefix("/pay/").split("/")
        return synchronized(this) {
            when (request.path) {
                "/pay/key" -> issue(body, body.optInt("billing_type"), body.optString("refund_payment_key"), "status")
                "/pay/receipt" ->
                    if (body.has("payment_key")) verify(body, body.optInt("billing_type")) else restore(body, false)
                "/pay/set-item" -> deliver(body.optString("payment_key"), body)
                "/pay/block/refund" -> ok(JSONObject().put("refund_blocks", JSONArray(
                    refundBlocks.filter { it.uid == request.query["user_id"] && "${it.billingType}" == request.query["billing_type"] }
                        .map { JSONObject().put("product_id", it.productId).put("payment_key", it.paymentKey) })))
                "/pay/fail-restore" -> ok(JSONObject().put("payment_key", JSONArray(
                    payments.values.filter { it.uid == request.query["uid"] && it.state == "verified" }.map { it.key })))
                "/pay/restore/history" -> history(body)
                "/pay/init" -> if (request.query["billing_type"]?.toIntOrNull() in storeCodes.values) ok(JSONObject())
                    else fail(4102, "NotSupportPlatform", "unknown billing_type")
                "/pay/ooap/receipt" -> promotion(body)
                else -> v1(request, segments, body)
            }
        }
    }

    /** The `/pay/<version>/<store>/...` and `/pay/<version>/receipts/<key>...` forms of BillingPlatformV1. */
    private fun v1(request: PlatformServer.Request, segments: List<String>, body: JSONObject): PlatformServer.Response? {
        if (segments.size >= 3 && segments[1] == "receipts") {
            val payment = payments[segments[2]]
            return when {
                segments.size == 5 && segments[3] == "item" && segments[4] == "receive" -> deliver(segments[2], body)
                segments.size == 3 && request.method == "GET" ->
                    if (payment == null || payment.uid != request.query["uid"]) fail(4001, "InvalidPaymentKey", "unknown payment key")
                    else ok(info(payment).put("receipt", payment.receipt).put("state", payment.state))
                else -> null
            }
        }
        val billingType = storeCodes[segments.getOrNull(1)] ?: return null
        val rest = segments.drop(2)
        return when {
            rest == listOf("keys") ->
                issue(body, billingType, body.optJSONObject("refund_info")?.optString("payment_key") ?: "", V.a(513))
            rest == listOf("receipts") -> verify(body, billingType)
            rest == listOf("receipts", "unconsumption") -> restore(body, true)
            rest.size == 2 && rest[0] == "receipts" && request.method == "GET" -> {
                val payment = payments[rest[1]]
                if (payment == null || payment.uid != request.query["uid"] || payment.receipt.isEmpty())
                    fail(4001, "InvalidPaymentKey", "no receipt for this payment key")
                else ok(info(payment).put("receipt", payment.receipt))
            }
            rest.size in 3..4 && rest[0] == "receipts" && rest[2] == "consumption" -> {
                val payment = payments[rest[1]]
                if (payment == null || payment.uid != body.optString("uid") || payment.state !in listOf("verified", "delivered", "consumed"))
                    fail(4005, "NotConsumable", "payment key not consumable")
                else { payment.state = "consumed"; ok(info(payment)) }
            }
            else -> null
        }
    }

    private fun issue(body: JSONObject, billingType: Int, refundKey: String, statusKey: String): PlatformServer.Response {
        val uid = body.optString("uid")
        val productId = body.optString("product_id")
        if (uid.isEmpty() || productId.isEmpty()) return fail(4101, "InvalidUserId", "uid and product_id are required", statusKey)
        if (billingType !in storeCodes.values) return fail(4102, "NotSupportPlatform", "unknown billing_type", statusKey)
        val blocked = refundBlocks.any { it.uid == uid && it.paymentKey == refundKey }
        val payment = Payment("PK-%05d".format(++issued), uid, productId, billingType, if (blocked) refundKey else "")
        payments[payment.key] = payment
        return ok(JSONObject().put("payment_key", payment.key), statusKey)
    }

    private fun verify(body: JSONObject, billingType: Int): PlatformServer.Response {
        val payment = payments[body.optString("payment_key")]
        val receipt = body.optString("receipt")
        return when {
            payment == null -> fail(4001, "InvalidPaymentKey", "payment key not issued")
            payment.uid != body.optString("uid") || payment.productId != body.optString("product_id") || payment.billingType != billingType ->
                fail(4002, "PaymentMismatch", "receipt does not match the payment key")
            receipt.isEmpty() || payments.values.any { it !== payment && it.receipt == receipt } ->
                fail(4003, "InvalidReceipt", "empty or already used receipt")
            payment.state != "issued" && payment.receipt != receipt -> fail(4003, "InvalidReceipt", "payment key already verified")
            else -> {
                payment.receipt = receipt
                if (payment.state == "issued") payment.state = "verified"
                if (payment.refundOf.isNotEmpty()) refundBlocks.removeAll { it.uid == payment.uid && it.paymentKey == payment.refundOf }
                ok(info(payment))
            }
        }
    }

    /** A receipt the store still holds: restorable while verified; otherwise the code telling the SDK to consume it. */
    private fun restore(body: JSONObject, nested: Boolean): PlatformServer.Response {
        val receipt = body.optString("receipt")
        val payment = payments.values.firstOrNull { receipt.isNotEmpty() && it.receipt == receipt && it.uid == body.optString("uid") }
            ?: return fail(4004, "UnknownReceipt", "receipt not issued to this user")
        val code = restoreCodes[payment.state] ?: return ok(info(payment))
        val response = JSONObject(PlatformServer.error(code, "AlreadyProcessed", "payment ${payment.state}"))
        if (nested) response.put("result", JSONObject().put("result", info(payment)))
        return PlatformServer.Response(200, response.toString())
    }

    private fun deliver(key: String, body: JSONObject): PlatformServer.Response {
        val payment = payments[key]
        return when {
            payment == null || payment.uid != body.optString("uid") || payment.productId != body.optString("product_id") ->
                fail(4001, "InvalidPaymentKey", "unknown payment key for this user and product")
            payment.state != "verified" -> fail(4006, "NotDeliverable", "payment ${payment.state}")
            else -> { payment.state = "delivered"; ok(info(payment)) }
        }
    }

    private fun history(body: JSONObject): PlatformServer.Response {
        val purchases = body.optJSONArray("purchases") ?: JSONArray()
        val restores = (0 until purchases.length()).mapNotNull { i ->
            val token = purchases.getJSONObject(i).optString("purchaseToken")
            payments.values.firstOrNull { it.receipt == token && it.uid == body.optString("uid") && it.state == "verified" }
        }.map { JSONObject().put("payment_key", it.key).put("user_id", it.uid).put("receipt", it.receipt) }
        return ok(JSONObject().put("restores", JSONArray(restores)))
    }

    private fun promotion(body: JSONObject): PlatformServer.Response {
        val receipt = body.optString("receipt")
        if (body.optString("uid").isEmpty() || receipt.isEmpty() || payments.values.any { it.receipt == receipt })
            return fail(4003, "InvalidReceipt", "empty or already used receipt")
        val payment = Payment("PK-%05d".format(++issued), body.optString("uid"), body.optString("product_id"), 1, "")
        payment.receipt = receipt
        payment.state = "verified"
        payments[payment.key] = payment
        return ok(info(payment))
    }

    private fun info(payment: Payment) = JSONObject().put("payment_key", payment.key).put("product_id", payment.productId)

    /** The body as a JSON object, also when it comes as a JSON string holding the object's text. */
    private fun body(request: PlatformServer.Request): JSONObject {
        if (request.body.isBlank()) return JSONObject()
        val value = JSONTokener(request.body).nextValue()
        return value as? JSONObject ?: JSONObject(value.toString())
    }

    private fun ok(result: JSONObject, statusKey: String = "status") = PlatformServer.Response(200, PlatformServer.ok(result, statusKey))

    private fun fail(code: Int, type: String, description: String, statusKey: String = "status") =
        PlatformServer.Response(200, PlatformServer.error(code, type, description, statusKey))
}
