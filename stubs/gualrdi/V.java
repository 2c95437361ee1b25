package gualrdi;

/**
 * Stand-in for the product's second hidden-string helper. It decodes nothing: each call returns a
 * placeholder naming the call and the id, such as "V#513".
 */
public final class V {
    private V() {
    }

    public static String a(int id) {
        return "V#" + id;
    }
}
