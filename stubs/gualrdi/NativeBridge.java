package gualrdi;

/**
 * Stand-in for the product's hidden-string helper. It decodes nothing: each call returns a
 * placeholder naming the call and the id, such as "NativeBridge#735".
 */
public final class NativeBridge {
    private NativeBridge() {
    }

    public static String getString(int id) {
        return "NativeBridge#" + id;
    }

    public static String decode(int id) {
        return getString(id);
    }

    public static String decrypt(int id) {
        return getString(id);
    }

    public static String a(int id) {
        return getString(id);
    }
}
