/*
 * Tests the handlers the billing jobs are built from by calling them directly with scripted inputs
 * instead of running a full store purchase. ScriptedStore stands in for a store: it gives a fixed
 * purchase answer and logs the tokens it consumes, so a test can see which restore results lead to
 * a consume. Result codes arrive through completions and are collected with result, which waits
 * for the first one. Store response-code mapping is reached through reflection on private members.
 */
package com.valdaria.wmsdk.billing

import com.android.billingclient.api.BillingClient
import com.gaa.sdk.iap.IapResult
import com.google.gson.JsonObject
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.valdaria.wmsdk.billing.base.WMSDKBilling.ErrorCodeBilling
import com.valdaria.wmsdk.billing.entity.BillingPlatform
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.billing.entity.BillingStoreGalaxyStore
import com.valdaria.wmsdk.billing.entity.BillingStoreGoogle
import com.valdaria.wmsdk.billing.entity.BillingStoreOnestore
import com.valdaria.wmsdk.billing.entity.GameInfo
import com.valdaria.wmsdk.billing.entity.ProductInfo
import com.valdaria.wmsdk.billing.entity.PurchaseInfo
import com.valdaria.wmsdk.billing.entity.RefundInfo
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.billing.manager.ConsumeItemResultCallback
import com.valdaria.wmsdk.billing.manager.PurchaseItemCallback
import com.valdaria.wmsdk.billing.manager.RefundItemInfoHandler
import com.valdaria.wmsdk.billing.manager.RestoreItemsResultHandler
import com.valdaria.wmsdk.billing.manager.consumeItemFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PlatformServer
import kotlin.jvm.internal.Ref

/** The rules the billing jobs rest on: result branches, restore counting, consume and store codes. */
@RunWith(RobolectricTestRunner::class)
class BillingRulesTest : BillingSdkTest() {
    /** A store that answers a purchase with the given code and purchase, and records consumes. */
    private class ScriptedStore(val code: Int = 0, val purchase: PurchaseInfo? = null) : BillingStoreBase {
        /**
         * Purchase tokens in the order consume was called; consume always completes with 0.
         */
        val consumed = mutableListOf<String>()
        override fun getItemInfo(productId: String, completion: (ProductInfo?) -> Unit) = completion(null)
        override fun initBilling() {}
        /**
         * Answers synchronously, so a handler's completion runs before the call returns.
         */
        override fun purchaseItem(userId: String, completion: (Int, PurchaseInfo?) -> Unit) = completion(code, purchase)
        override fun restoreItem(userId: String, completion: (List<PurchaseInfo>?) -> Unit) = completion(null)
        override fun consume(purchaseToken: String, completion: (Int) -> Unit) {
            consumed.add(purchaseToken)
            completion(0)
        }
        /**
         * Emits 0 without recording the token, so only the callback consume shows up in consumed.
         */
        override fun consumeAsync(purchaseToken: String): Flow<Int> = flowOf(0)
    }

    private val manager = BillingManager.instance
    private fun purchase(token: String) = PurchaseInfo().apply { purchaseToken = token; orderId = "order" }

    @Test
    fun purchaseResultBranches() {
        ready(1)
        // Calls a PurchaseItemCallback the way a store would, with a code and a purchase, and
        // captures the code and payment key it completes with, starting from the issued key
        // "PK-issued".
        fun paymentResult(code: Int, info: PurchaseInfo?) = result<Pair<Int, String>> { done ->
            PurchaseItemCallback({ c, key -> done(c to key) }, "PK-issued", manager, BillingPlatform(), "u", JsonObject())(code, info)
        }
        assertEquals(2004 to "PK-issued", paymentResult(2004, null)) // a store failure keeps the issued key
        assertEquals(2006 to "", paymentResult(0, null)) // store success without purchase data
        // billingInfo's payment key is set to one the platform never issued, so a store success
        // still ends in 4001 once the receipt is checked.
        manager.billingInfo.paymentKey = "PK-never-issued"
        assertEquals(4001 to "", paymentResult(0, purchase("token"))) // the platform rejects the receipt

        // Runs a RefundItemInfoHandler on a product lookup result; the store passed in makes the
        // follow-up purchase.
        fun refundResult(user: String, item: ProductInfo?, store: BillingStoreBase) = result<Pair<Int, String>> { done ->
            RefundItemInfoHandler({ c, key -> done(c to key) }, manager, BillingPlatform(), user, PRODUCT, "KR", "ko", "dp",
                GameInfo(), RefundInfo(), JsonObject(), store)(item)
        }
        // A null product fails with 2005 and no key.
        assertEquals(2005 to "", refundResult("u", null, ScriptedStore()))
        // With an empty user the handler completes with 2003 and a fixed text in place of a key.
        assertEquals(2003 to "NativeBridge#101", refundResult("", ProductInfo(), ScriptedStore())) // no payment key
        // A store cancel keeps the freshly issued key, which starts with PK-.
        val cancelled = refundResult("u", ProductInfo(), ScriptedStore(2004))
        assertTrue(cancelled.toString(), cancelled.first == 2004 && cancelled.second.startsWith("PK-"))
        assertEquals(2006 to "", refundResult("u", ProductInfo(), ScriptedStore(0, null)))
        // With billingInfo holding PRODUCT and store 1, a store success whose purchase token is
        // empty ends in 4003.
        manager.billingInfo.productInfo.productId = PRODUCT
        manager.billingInfo.billingType = 1
        assertEquals(4003 to "", refundResult("u", ProductInfo(), ScriptedStore(0, purchase("")))) // empty receipt
    }

    @Test
    fun restoreResultsAreCountedAndSpentOnesConsumed() {
        val store = ScriptedStore()
        val count = Ref.IntRef()
        val keys = mutableListOf<String>()
        val results = mutableListOf<List<String>?>()
        // Four handlers share one counter and a batch size of 4. Only the 0 code with a key is
        // collected; each of the three negative codes shown consumes its token, whether or not a
        // key came with it.
        listOf(0 to "K1", -448 to "K2", -449 to null, -450 to "K4").forEachIndexed { i, (code, key) ->
            RestoreItemsResultHandler(store, purchase("T$i"), count, 4, keys, { results.add(it) }, BillingPlatform(), "u", JsonObject())(code, key)
            assertEquals(if (i < 3) 0 else 1, results.size) // only the last of the batch completes
        }
        // The batch completes once, with the single collected key.
        assertEquals(listOf(listOf("K1")), results)
        assertEquals(listOf("T1", "T2", "T3"), store.consumed)

        val none = mutableListOf<List<String>?>()
        // A batch of one whose only result is consumed completes with null rather than an empty
        // list.
        RestoreItemsResultHandler(store, purchase("T"), Ref.IntRef(), 1, mutableListOf(), { none.add(it) }, BillingPlatform(), "u", JsonObject())(-448, "K")
        assertEquals(listOf<List<String>?>(null), none)
    }

    @Test
    fun consumeResults() {
        // Store code 1 maps to 2008, success with an empty key to 2007, and success with a key to
        // 0.
        val codes = listOf(1 to "K", 0 to "", 0 to "K").map { (code, key) ->
            result<Int> { ConsumeItemResultCallback(it, JsonObject())(code, key) }
        }
        assertEquals(listOf(2008, 2007, 0), codes)

        ready(1)
        paidPurchase("consumer")
        val token = BillingClient.owned.single().purchaseToken
        val code = result<Int> { done ->
            GlobalScope.launch(Dispatchers.IO) { consumeItemFlow(BillingStoreGoogle(activity), token, done, BillingPlatform(), "consumer", "PK", JsonObject()) }
        }
        assertEquals(0, code)
        assertTrue(BillingClient.owned.isEmpty())
    }

    @Test
    fun successRepliesWithoutTheirArraysStillComplete() {
        ready(1)
        // answering swaps in a reply with status 1 and an empty result object. Both calls still
        // complete, one with an empty refund array and the other with 0 and null keys, instead of
        // failing.
        answering({ PlatformServer.Response(200, "{\"status\":1,\"result\":{}}") }) {
            assertEquals(0, result<Array<RefundInfo>> { manager.getRefundUserInfo("u", it) }.size)
            assertEquals(0 to null, result<Pair<Int, Array<String>?>> { done -> BillingPlatform().getRestoreItemList("u") { c, keys -> done(c to keys) } })
        }
    }

    @Test
    fun storeResponseCodes() {
        val activity = gameActivity()
        val google = BillingStoreGoogle(activity)
        // convertResponseCode is private and is called by reflection. Each raw code maps to the
        // code in the same position below; for example, 1 gives 2004 and 0 gives 2001.
        val convert = BillingStoreGoogle::class.java.getDeclaredMethod("convertResponseCode", Int::class.java).apply { isAccessible = true }
        val googleCodes = listOf(1, 2, 4, 12, 7, 8, 0).map { (convert(google, it) as ErrorCodeBilling).code }
        assertEquals(listOf(2004, 2002, 2002, 2012, 2003, 2002, 2001), googleCodes)

        val codes = mutableListOf<Int>()
        val onestore = BillingStoreOnestore(activity)
        // The private completion is replaced by one that records codes, and then the private
        // listener is driven directly.
        field<Unit>(onestore, "requestPurchaseCompletion", { c: Int, _: PurchaseInfo? -> codes.add(c); Unit })
        val oneListener = field<com.gaa.sdk.iap.PurchasesUpdatedListener>(onestore, "purchasesUpdatedListener")
        listOf(1, 7, 9, 10, 11, 3).forEach { oneListener.onPurchasesUpdated(IapResult(it), null) }
        // Codes 1, 7 and 9 are converted, while 10, 11 and 3 are passed on unchanged.
        assertEquals(listOf(2004, 2011, 2003, 10, 11, 3), codes)

        codes.clear()
        val galaxy = BillingStoreGalaxyStore(activity)
        field<Unit>(galaxy, "requestPurchaseCompletion", { c: Int, _: PurchaseInfo? -> codes.add(c); Unit })
        val galaxyListener = field<OnPaymentListener>(galaxy, "purchasesUpdatedListener")
        // A null error object gives 2001, and ErrorVo codes 5 and 0 both give 2003.
        listOf(ErrorVo(1, ""), ErrorVo(5, ""), ErrorVo(0, ""), null).forEach { galaxyListener.onPayment(it, null) }
        assertEquals(listOf(2004, 2003, 2003, 2001), codes)
    }

    /** Reads a store's private field, or sets it when a value is given. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(target: Any, name: String, value: Any? = null): T {
        // getDeclaredField finds only fields declared on the runtime class itself, not on its
        // superclasses.
        val f = target.javaClass.getDeclaredField(name).apply { isAccessible = true }
        // A null value means read, so this helper cannot set a field to null.
        if (value != null) f.set(target, value)
        return f.get(target) as T
    }
}
