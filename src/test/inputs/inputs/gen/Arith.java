/*
 * Small static methods that mix long, float, double and int arithmetic, shifts and a comparison,
 * each in one expression.
 */
package inputs.gen;

/**
 * Long, float and double arithmetic and conversions for the back ends.
 */
public class Arith {
    public static long lmul(long a, long b) {
        return a * b + 1L;
    }

    public static long lshift(long a, int n) {
        // >>> fills with zeros, unlike >>.
        return (a << n) ^ (a >>> 3);
    }

    public static float fadd(float a, float b) {
        return a + b * 1.5f;
    }

    public static double dmix(double a, float b, int c) {
        return a * b - a / 2.0 + c;
    }

    public static int div(int a, int b) {
        // A zero b throws ArithmeticException.
        return a / b + a % b;
    }

    public static boolean less(double a, double b) {
        return a < b;
    }

    public static long big() {
        // The constant needs more than 32 bits.
        return 0x123456789abcL;
    }
}
