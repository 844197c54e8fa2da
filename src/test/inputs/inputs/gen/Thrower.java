/*
 * fail throws a RuntimeException only for negative v, guarded turns that exception into 0, and
 * withFinally adds one to a[0] in a finally block that runs even when the read throws.
 */
package inputs.gen;

/**
 * A throw and a handler for the back ends.
 */
public class Thrower {
    public static void fail(int v) {
        if (v < 0)
            throw new RuntimeException("negative");
    }

    public static int guarded(int v) {
        try {
            fail(v);
            return v;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int withFinally(int[] a) {
        int n = 0;
        try {
            n = a[0];
        } finally {
            n++;
        }
        return n;
    }
}
