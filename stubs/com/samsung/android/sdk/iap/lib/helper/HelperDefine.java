package com.samsung.android.sdk.iap.lib.helper;

/** Stand-in for Samsung IAP's HelperDefine: the operation modes (see IapHelper). */
public final class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION
    }
}
