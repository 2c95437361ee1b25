package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for AndroidX ViewBinding: the interface the generated bindings implement.
 */
public interface ViewBinding {
    View getRoot();
}
