/*
 * Calls the framework outright, lacking AndroidX's fallbacks for pre-6.0 Android.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for AndroidX Core's ActivityCompat: hands each call on to the framework.
 */
public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
