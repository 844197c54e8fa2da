/*
 * Ops holds static and instance methods, each exercising one group of bytecodes: arithmetic of the
 * four numeric types, conversions, compares, arrays, field access, calls, casts, exception
 * handlers, a synchronized block, both switch forms, constant tests, class initialization and a
 * native method. The shared fields count, value and total are changed by several methods, so the
 * results depend on the order of calls.
 */
package inputs.ops;

/**
 * Methods that together use every kind of bytecode the front end translates.
 */
public class Ops {
    static int count;
    int value;
    long total;

    static int intArith(int a, int b) {
        // Worked case, a = 2 and b = 1: r goes 1, then 3, then -20, then 238 (236 | 6), and the
        // method returns 239.
        int r = a + b - a * b;
        // The division and remainder throw ArithmeticException when b is 0.
        r += a / b + a % b;
        r = -r ^ (a << 3) ^ (b >> 2) ^ (a >>> 1);
        r = (r & 255) | (b ^ 7);
        r++;
        return r;
    }

    static long longArith(long a, long b) {
        // As in intArith, b == 0 throws; the float and double versions instead produce infinities
        // or NaN.
        long r = a + b - a * b + a / b + a % b;
        r = -r ^ (a << 3) ^ (b >> 2) ^ (a >>> 1);
        return (r & 255L) | (b ^ 7L);
    }

    static float floatArith(float a, float b) {
        return -(a + b - a * b + a / b + a % b) + 1.5F;
    }

    static double doubleArith(double a, double b) {
        return -(a + b - a * b + a / b + a % b) + 2.5;
    }

    static double convert(int i, long l, float f, double d) {
        byte b = (byte) i;
        char c = (char) i;
        short s = (short) i;
        // Every cast goes through its own conversion before the sum, and the sum's type is double.
        return (long) i + (float) l + (double) f + (int) d + (long) f + (int) f
            + (float) d + (int) l + (long) d + b + c + s + (float) i + (double) i + (double) l;
    }

    static int compare(long a, long b, float f, float g, double d, double e) {
        int r = 0;
        // Each test adds one when it holds; equal doubles satisfy both <= and >=, so d == e gives
        // 2 from those three tests.
        if (a < b) r++;
        if (f < g) r++;
        if (f > g) r++;
        if (d <= e) r++;
        if (d >= e) r++;
        if (d != e) r++;
        return r;
    }

    static boolean not(boolean b) {
        return !b;
    }

    static int sum(int[] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i];
        return s;
    }

    static int arrays(int n) {
        // n must be at least 2: a[0] needs n >= 1, and grid[1][1] needs n >= 2.
        int[] a = new int[n];
        a[0] = n;
        int[] init = { 1, 2, 3 };
        Object[] objects = new Object[2];
        objects[1] = "x";
        int[][] grid = new int[n][n];
        grid[1][1] = a[0] + init[2];
        long[] longs = new long[1];
        longs[0] = 5L;
        // Worked case, n = 2: 2 + 2 + 2 + 5 gives 11.
        return grid[1].length + a.length + objects.length + (int) longs[0];
    }

    static void storeBelow() {
        (new int[2])[-1] = 5;
    }

    int fields() {
        // count is shared across all instances, and value and total build on it, so repeated calls
        // give growing results.
        count = count + 1;
        value = value + count;
        total = total + value;
        return value;
    }

    int calls(Shape s, Square q) {
        Square t = new Square(3);
        // s.area() is an interface call; getSide is final and helper is private, so both are bound
        // statically; fields() also changes the shared counters.
        return s.area() + t.area() + q.getSide() + helper(2) + twice(1) + fields();
    }

    private int helper(int x) {
        return x + value;
    }

    static int twice(int x) {
        return x + x;
    }

    static int casts(Object o) {
        if (o instanceof Square)
            return ((Square) o).area();
        // A null o fails the instanceof test, passes the cast and then throws NullPointerException
        // on the call; an o that is not a Shape throws ClassCastException.
        return ((Shape) o).area();
    }

    int tryFinally(int[] a) {
        try {
            // A null array throws NullPointerException, which the catch does not take, but count
            // still increments in the finally.
            return a[0];
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        } finally {
            count++;
        }
    }

    int locked() {
        // The monitor is released on the return path and also if the body throws.
        synchronized (this) {
            value++;
            return value;
        }
    }

    static int tableSwitch(int k) {
        // Keys 0 to 3 are consecutive.
        switch (k) {
        case 0: return 10;
        case 1: return 11;
        case 2: return 12;
        case 3: return 13;
        default: return -1;
        }
    }

    static int lookupSwitch(int k) {
        // Keys 1, 100 and 1000 are widely spread.
        switch (k) {
        case 1: return 10;
        case 100: return 11;
        case 1000: return 12;
        default: return -1;
        }
    }

    static int thrower(Object o) {
        if (o == null)
            throw new NullPointerException();
        return 1;
    }

    static long dups(long[] a, int i, Ops o) {
        // The compound assignment reads and writes the same element, so a and i are each evaluated
        // once.
        a[i] += 5L;
        int w;
        // The chained assignments store the same value in the field and in the local, so the value
        // must be kept for both uses.
        o.value = w = i;
        long t;
        o.total = t = a[0];
        return t + w;
    }

    static int fold() {
        boolean t = true;
        // t is always true, so the method always returns 1.
        if (t)
            return 1;
        return 2;
    }

    static int fresh() {
        return new Square(2).getSide();
    }

    static int twoReads() {
        // Each read touches Table, whose static fields need its initializer run first.
        return Table.a + Table.b;
    }

    static native int nat();
}
