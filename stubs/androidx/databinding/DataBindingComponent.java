package androidx.databinding;

/**
 * Stand-in for AndroidX Data Binding's DataBindingComponent (a marker type).
 */
public interface DataBindingComponent {
}
