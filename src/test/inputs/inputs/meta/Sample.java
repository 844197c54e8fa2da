/*
 * Sample holds constants, fields of several modifiers, a static initializer, two switches (one
 * with close keys, one with keys far apart) and a try/catch/finally, giving the class listing
 * something of each kind to show.
 */
package inputs.meta;

/**
 * Test input for the class listing: fields, constants, a static initializer, try/catch/finally
 * and both kinds of switch.
 */
public class Sample {
    public static final int LIMIT = 10;
    public static final long BIG = 1234567890123L;
    public static final double HALF = 0.5;
    public static final String GREETING = "hello";

    static int counter;

    protected long total;
    private double ratio;
    transient Object cache;
    volatile String label;

    static {
        // LIMIT is a compile-time constant, so counter starts at 20.
        counter = LIMIT * 2;
    }

    public int classify(int n) {
        // Keys 1 to 3 are consecutive; anything else returns -1.
        switch (n) {
        case 1:
            return 10;
        case 2:
            return 20;
        case 3:
            return 30;
        default:
            return -1;
        }
    }

    public int sparse(int n) {
        // -100 and 1000 are far apart, unlike the keys in classify.
        switch (n) {
        case -100:
            return 1;
        case 1000:
            return 2;
        default:
            return 0;
        }
    }

    public int divide(int a, int b) {
        int result;
        try {
            // With b == 0 the division throws, and the catch makes the result 0.
            result = a / b;
        } catch (ArithmeticException e) {
            result = 0;
        } finally {
            // counter grows by one on both the normal path and the caught path.
            counter++;
        }
        return result;
    }

    public String describe() {
        // A null label is concatenated as "null".
        return label + counter;
    }
}
