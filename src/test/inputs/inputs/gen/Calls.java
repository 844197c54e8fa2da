package inputs.gen;

/**
 * Static calls for the back ends.
 */
public class Calls {
    static int twice(int v) {
        return v + v;
    }

    public static int callTwice(int v) {
        return twice(v) + 1;
    }

    public static int twice(long v) {
        return (int) (v + v);
    }
}
