package androidx.databinding;

/**
 * Stand-in for AndroidX Data Binding's ViewDataBinding (only used as a type here).
 */
public abstract class ViewDataBinding {
}
