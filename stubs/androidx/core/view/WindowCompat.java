package androidx.core.view;

import android.view.Window;

/**
 * Stand-in for AndroidX Core's WindowCompat: hands on to the framework Window.
 */
public final class WindowCompat {
    private WindowCompat() {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
