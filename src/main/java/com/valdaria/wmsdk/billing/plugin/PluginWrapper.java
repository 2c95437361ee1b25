/*
 * Offers the billing operations to an Unreal game through static methods, plus store selection and
 * a simple alert dialog. Each billing method builds the GameInfo or RefundInfo the BillingManager
 * singleton needs and starts the operation. It then reports the asynchronous result by calling the
 * native callbackMessageUnreal with a method name and a string payload, which crosses back into
 * native code through JNI. Store type is written to and read from the CoreManager singleton as an
 * integer code. purchaseItemForRefundTest chains two manager calls: it looks up refund data first
 * and, if any exists, feeds the first entry into purchaseItemForRefund.
 */
package com.valdaria.wmsdk.billing.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valdaria.wmsdk.billing.base.WMSDKBilling;
import com.valdaria.wmsdk.billing.entity.GameInfo;
import com.valdaria.wmsdk.billing.entity.ProductInfo;
import com.valdaria.wmsdk.billing.entity.RefundInfo;
import com.valdaria.wmsdk.billing.manager.BillingManager;
import com.valdaria.wmsdk.core.base.CoreManager;
import com.valdaria.wmsdk.core.base.WMSDKCore;

import gualrdi.NativeBridge;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class PluginWrapper {
    /*****************************************************************
     * BillingManager
     *****************************************************************/
    
    public static void initSdk(Activity activity) {
        // The callback has the same shape as in the Unity wrapper. Kotlin invokes the Object
        // overload, which unboxes the code to int and delegates.
        BillingManager.getInstance().initSdk(activity, new Function1() {
            @Override
            public Object invoke(Object errorCode) {
                invoke(((Number) errorCode).intValue());
                return Unit.INSTANCE;
            }

            public final void invoke(int errorCode) {
                // Zero reports success. Any other code is sent as its decimal text to the failure
                // method.
                if (errorCode == 0) {
                    callbackMessageUnreal(NativeBridge.getString(1157), String.valueOf(errorCode));
                } else {
                    callbackMessageUnreal("OnSdkInitFail", String.valueOf(errorCode));
                }
            }
        });
    }

    public static void purchaseItem(String userNo,
                              String productId,
                              String country,
                              String language,
                              String developerPayload,
                              String gameNo,
                              String characterNo,
                              String characterName)
    {
        // The three character strings are packed into the GameInfo object that purchaseItem takes.
        GameInfo gameInfo = new GameInfo();
        gameInfo.setGameId(gameNo);
        gameInfo.setCharacterId(characterNo);
        gameInfo.setCharacterName(characterName);

        BillingManager.getInstance().purchaseItem(userNo, productId, country, language, developerPayload,
                gameInfo, new Function2() {
            @Override
            public Object invoke(Object errorCode, Object purchaseResult) {
                // Both values must be non-null, because the code is cast to Number and the result
                // is cast to String and then has toString called on it.
                invoke(((Number) errorCode).intValue(), ((String) purchaseResult).toString());
                return Unit.INSTANCE;
            }

            public final void invoke(int errorCode, String purchaseResult) {
                // The cancel code is tested before the catch-all failure branch, so a user
                // cancellation reaches Unreal as a cancel and not as a failure.
                if (errorCode == 0) {
                    callbackMessageUnreal(NativeBridge.getString(1158), purchaseResult);
                } else if (errorCode == WMSDKBilling.ErrorCodeBilling.PurchaseItemCancelled.getCode()) {
                    callbackMessageUnreal("OnBillingCancel", String.valueOf(errorCode));
                } else {
                    callbackMessageUnreal("OnBillingFail", String.valueOf(errorCode));
                }
            }
        });
    }

    public static void purchaseItemForRefund(String userNo,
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
        // refundPaymentNo becomes the RefundInfo payment key and refundProductId its product id,
        // identifying the earlier payment this purchase relates to.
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
                // The outcome split is the same as in purchaseItem, but success is reported under
                // the name from string index 1187 instead of 1158.
                if (errorCode == 0) {
                    callbackMessageUnreal(NativeBridge.getString(1187), purchaseResult);
                } else if (errorCode == WMSDKBilling.ErrorCodeBilling.PurchaseItemCancelled.getCode()) {
                    callbackMessageUnreal("OnBillingCancel", String.valueOf(errorCode));
                } else {
                    callbackMessageUnreal("OnBillingFail", String.valueOf(errorCode));
                }
            }
        });
    }

    public static void purchaseItemForRefundTest(String userId,
                                                 String productId,
                                                 String country,
                                                 String language,
                                                 String developerPayload)
    {
        // Asks the manager for the user's refundable payments. The callback receives them as an
        // array of RefundInfo, not as a list.
        BillingManager.getInstance().getRefundUserInfo(userId, new Function1() {
            @Override
            public Object invoke(Object refundUserDatas) {
                // The typed overload takes an ArrayList, so the array is wrapped by Arrays.asList
                // and copied into one. A null array would throw here.
                invoke(new ArrayList<RefundInfo>(java.util.Arrays.asList((RefundInfo[]) refundUserDatas)));
                return Unit.INSTANCE;
            }

            public final void invoke(ArrayList refundUserDatas) {
                // Only the first entry is used. For example, with three refundable payments, the
                // one at index 0 supplies the payment key and product id and the other two are
                // ignored.
                if (!refundUserDatas.isEmpty()) {
                    RefundInfo refundInfo = (RefundInfo) refundUserDatas.get(0);
                    GameInfo gameInfo = new GameInfo();
                    // The game and character fields are fixed literals rather than caller input.
                    gameInfo.setGameId("test-game");
                    gameInfo.setCharacterId("test-character-id-1");
                    gameInfo.setCharacterName("test-character-name-1");
                    // This goes through the public purchaseItemForRefund, so its result reaches
                    // Unreal through the same success, cancel and failure messages.
                    PluginWrapper.purchaseItemForRefund(userId,
                            productId,
                            country,
                            language,
                            developerPayload,
                            gameInfo.getGameId(),
                            gameInfo.getCharacterId(),
                            gameInfo.getCharacterName(),
                            refundInfo.getPaymentKey(),
                            refundInfo.getProductId());
                } else {
                    // With no refundable payment, no purchase starts, and a text message is sent
                    // instead of an error code.
                    PluginWrapper.callbackMessageUnreal(NativeBridge.getString(1192), "Refund purchase item is none.");
                }
            }
        });
    }

    public static void getItemInfo(String userNo, String productId) {
        BillingManager.getInstance().getItemInfo(userNo, productId, new Function1() {
            @Override
            public Object invoke(Object productInfo) {
                invoke((ProductInfo) productInfo);
                return Unit.INSTANCE;
            }


            public final void invoke(ProductInfo productInfo) {
                String funcName = NativeBridge.getString(1179);
                // The Unity wrapper sends "{}" for a missing ProductInfo, but here it is sent as
                // an empty string, so the Unreal handler must accept an empty payload.
                if (productInfo == null) {
                    PluginWrapper.callbackMessageUnreal(funcName, "");
                } else {
                    PluginWrapper.callbackMessageUnreal(funcName, productInfo.toString());
                }
            }
        });
    }

    public static void getRestoreItems(String userNo) {
        BillingManager.getInstance().getRestoreItemsForEngine(userNo, new Function1() {
            @Override
            public Object invoke(Object result) {
                invoke(((String) result).toString());
                return Unit.INSTANCE;
            }


            public final void invoke(String result) {
                // The restore result string is passed through unchanged. There is no failure
                // branch here.
                PluginWrapper.callbackMessageUnreal(NativeBridge.getString(1181), result);
            }
        });
    }

    public static void consumeItem(String userNo, String paymentKey) {
        BillingManager.getInstance().consumeItem(userNo, paymentKey, new Function1() {
            @Override
            public Object invoke(Object errorCode) {
                invoke(((Number) errorCode).intValue());
                return Unit.INSTANCE;
            }


            public final void invoke(int errorCode) {
                // Only code 0 is success, so the success payload is always "0". Every other code
                // goes to the failure method.
                if (errorCode == 0) {
                    String result = String.valueOf(errorCode);
                    PluginWrapper.callbackMessageUnreal(NativeBridge.getString(1171), result);
                } else {
                    PluginWrapper.callbackMessageUnreal("OnConsumeFail", String.valueOf(errorCode));
                }
            }
        });
    }

    /*****************************************************************
     * WMSDKCore
     *****************************************************************/

    public static void setStoreType(int code) {
        // Google is the starting value, so a code matching none of the three store types, for
        // example -1, leaves Google selected. The first branch only restates that default.
        WMSDKCore.StoreType storeType = WMSDKCore.StoreType.Google;
        if (code == WMSDKCore.StoreType.Google.getCode()) {
            storeType = WMSDKCore.StoreType.Google;
        }
        else if (code == WMSDKCore.StoreType.Onestore.getCode()) {
            storeType = WMSDKCore.StoreType.Onestore;
        }
        else if (code == WMSDKCore.StoreType.GalaxyStore.getCode()) {
            storeType = WMSDKCore.StoreType.GalaxyStore;
        }
        // getStoreType reads the current value back from this same singleton.
        CoreManager.getInstance().setStoreType(storeType);
    }

    public static int getStoreType() {
        // Returns the enum's integer code, the same numbering that setStoreType compares against.
        return CoreManager.getInstance().getStoreType().getCode();
    }

    /*****************************************************************
     * Utility
     *****************************************************************/

    public static void showAlert(final Activity activity, final String title, final String message) {
        // A null activity returns silently: no dialog is shown and nothing is reported.
        if (activity == null)
            return;

        // Dialogs must be built and shown on the UI thread, so the work is posted there whichever
        // thread calls this, such as the engine's.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(NativeBridge.getString(1175), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The single positive button only dismisses the dialog, and no
                                // result goes back to the caller.
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**********************************************************************************
    /** Unreal native functions
    **********************************************************************************/

    public static native void callbackMessageUnreal(String methodName, String message);

    public static void onResume(Activity activity) {

    }
}
