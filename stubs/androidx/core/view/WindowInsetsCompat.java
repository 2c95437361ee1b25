package androidx.core.view;

import android.view.WindowInsets;

/**
 * Stand-in for AndroidX Core's WindowInsetsCompat: the inset types of the framework's WindowInsets.
 */
public final class WindowInsetsCompat {
    private WindowInsetsCompat() {
    }

    public static final class Type {
        private Type() {
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
