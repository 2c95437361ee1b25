/*
 * Exposes the billing manager to a Unity game. Each public instance method takes plain strings
 * from the engine, builds any GameInfo or RefundInfo the BillingManager singleton needs, and
 * starts the matching operation with a Kotlin callback. The callbacks turn the asynchronous result
 * into a method name and a string payload and push it back through sendMessageForUnity, so the
 * engine learns outcomes only from these messages and never from return values. Success and
 * failure go to different method names, with the error code as text on failure.
 */
package com.valdaria.wmsdk.billing.plugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.valdaria.wmsdk.billing.base.WMSDKBilling;
import com.valdaria.wmsdk.billing.entity.GameInfo;
import com.valdaria.wmsdk.billing.entity.ProductInfo;
import com.valdaria.wmsdk.billing.entity.RefundInfo;
import com.valdaria.wmsdk.billing.manager.BillingManager;

import gualrdi.NativeBridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class BillingUnityPluginWrapper{

    static final String unityObject = "BillingManager";

    public BillingUnityPluginWrapper() {
    }

    // unity message send

    public static void sendMessageForUnity(String method, String msg) {
        // UnitySendMessage finds a GameObject by name and calls the named method on it with msg as
        // its single string argument; the object name here comes from NativeBridge.getString
        // rather than a literal.
        UnityPlayer.UnitySendMessage(NativeBridge.getString(1695), method, msg);
    }

    // unity calls function

    public void initSdkForUnity(Activity activity) {
        // The anonymous Function1 is the Kotlin function type the manager expects. Kotlin calls
        // the untyped invoke(Object), which unboxes the code and forwards it to the typed overload
        // below.
        BillingManager.getInstance().initSdk(activity, new Function1() {
            @Override
            public Object invoke(Object errorCode) {
                invoke(((Number) errorCode).intValue());
                // A Kotlin function typed to return Unit is satisfied from Java by returning the
                // Unit singleton.
                return Unit.INSTANCE;
            }

            public final void invoke(int errorCode) {
                // Zero means success. Any other value, for example 3, is sent as the text "3" to
                // the failure method.
                if (errorCode == 0) {
                    sendMessageForUnity(NativeBridge.getString(233), String.valueOf(errorCode));
                } else {
                    sendMessageForUnity("OnSdkInitFail", String.valueOf(errorCode));
                }
            }
        });
    }

    public void purchaseItemForUnity(String userNo,
                                     String productId,
                                     String country,
                                     String language,
                                     String developerPayload,
                                     String gameNo,
                                     String characterNo,
                                     String characterName)
    {
        // GameInfo gathers the character fields that cross the engine boundary as separate
        // strings, because the manager takes them as one object.
        GameInfo gameInfo = new GameInfo();
        gameInfo.setGameId(gameNo);
        gameInfo.setCharacterId(characterNo);
        gameInfo.setCharacterName(characterName);

        BillingManager.getInstance().purchaseItem(userNo, productId, country, language, developerPayload,
                gameInfo, new Function2() {
            @Override
            public Object invoke(Object errorCode, Object purchaseResult) {
                // Both arguments must be non-null. The code is cast to Number and the result to
                // String, and calling toString on a null result would throw.
                invoke(((Number) errorCode).intValue(), ((String) purchaseResult).toString());
                return Unit.INSTANCE;
            }

            public final void invoke(int errorCode, String purchaseResult) {
                // There are three outcomes: 0 sends the purchase result payload, the
                // PurchaseItemCancelled code sends a cancel message, and every other code is a
                // failure. The cancel check has to come before the generic failure branch, or
                // cancellations would be reported as failures.
                if (errorCode == 0) {
                    sendMessageForUnity(NativeBridge.getString(238), purchaseResult);
                } else if (errorCode == WMSDKBilling.ErrorCodeBilling.PurchaseItemCancelled.getCode()) {
                    sendMessageForUnity("OnBillingCancel", String.valueOf(errorCode));
                } else {
                    sendMessageForUnity("OnBillingFail", String.valueOf(errorCode));
                }
            }
        });
    }

    public void purchaseItemForRefundForUnity(String userNo,
                                              String productId,
                                              String country,
                                              String language,
                                              String developerPayload,
                                              String gameNo,
                                              String characterNo,
                                              String characterName,
                                              String refundPaymentNo,
                                              String refundProductId)
    {
        GameInfo gameInfo = new GameInfo();
        // RefundInfo names the earlier payment, with refundPaymentNo as its payment key, and the
        // product that this purchase is tied to.
        RefundInfo refundInfo = new RefundInfo();

        gameInfo.setGameId(gameNo);
        gameInfo.setCharacterId(characterNo);
        gameInfo.setCharacterName(characterName);
        refundInfo.setPaymentKey(refundPaymentNo);
        refundInfo.setProductId(refundProductId);

        BillingManager.getInstance().purchaseItemForRefund(userNo, productId, country, language, developerPayload,
                gameInfo, refundInfo, new Function2() {
            @Override
            public Object invoke(Object errorCode, Object purchaseResult) {
                invoke(((Number) errorCode).intValue(), ((String) purchaseResult).toString());
                return Unit.INSTANCE;
            }

            public final void invoke(int errorCode, String purchaseResult) {
                // This uses the same three-way split as purchaseItemForUnity, but success is
                // reported under the name from string index 240 instead of 238.
                if (errorCode == 0) {
                    sendMessageForUnity(NativeBridge.getString(240), purchaseResult);
                } else if (errorCode == WMSDKBilling.ErrorCodeBilling.PurchaseItemCancelled.getCode()) {
                    sendMessageForUnity("OnBillingCancel", String.valueOf(errorCode));
                } else {
                    sendMessageForUnity("OnBillingFail", String.valueOf(errorCode));
                }
            }
        });
    }

    public void getItemInfoForUnity(String userNo, String productId) {
        BillingManager.getInstance().getItemInfo(userNo, productId, new Function1() {
            @Override
            public Object invoke(Object productInfo) {
                invoke((ProductInfo) productInfo);
                return Unit.INSTANCE;
            }


            public final void invoke(ProductInfo productInfo) {
                String funcName = NativeBridge.getString(211);
                // A null ProductInfo is sent as the empty JSON object "{}", so the message is
                // never empty. Otherwise the ProductInfo's own toString is the payload.
                if (productInfo != null) {
                    sendMessageForUnity(funcName, productInfo.toString());
                } else {
                    sendMessageForUnity(funcName, "{}");
                }
            }
        });
    }

    public void getRestoreItemsForUnity(String userNo) {
        // The engine-specific restore call hands back one string, which is forwarded unchanged.
        // Restores have no separate failure message.
        BillingManager.getInstance().getRestoreItemsForEngine(userNo, new Function1() {
            @Override
            public Object invoke(Object result) {
                invoke(((String) result).toString());
                return Unit.INSTANCE;
            }


            public final void invoke(String result) {
                sendMessageForUnity(NativeBridge.getString(214), result);
            }
        });
    }

    public void consumeItemForUnity(String userNo, String paymentKey) {
        BillingManager.getInstance().consumeItem(userNo, paymentKey, new Function1() {
            @Override
            public Object invoke(Object errorCode) {
                invoke(((Number) errorCode).intValue());
                return Unit.INSTANCE;
            }


            public final void invoke(int errorCode) {
                // Only code 0 counts as consumed, so the success payload is always the text "0".
                if (errorCode == 0) {
                    String result = String.valueOf(errorCode);
                    sendMessageForUnity(NativeBridge.getString(221), result);
                } else {
                    sendMessageForUnity("OnConsumeFail", String.valueOf(errorCode));
                }
            }
        });
    }
}
