/*
 * Small static methods that loop over, load from, store into and allocate arrays of several
 * element types.
 */
package inputs.gen;

/**
 * Array loads, stores and allocation for the back ends.
 */
public class Arrays {
    public static int sum(int[] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i];
        return s;
    }

    public static void fill(byte[] b, byte v) {
        for (int i = 0; i < b.length; i++)
            b[i] = v;
    }

    public static int first(byte[] b, int n) {
        // The cast keeps the low 8 bits sign-extended: n = 200 gives -56, which is both stored and
        // returned.
        byte c = (byte) n;
        b[0] = c;
        return c;
    }

    public static char charAt(char[] c, int i) {
        return c[i];
    }

    public static int[][] grid(int n) {
        // Builds n rows of n ints; a negative n throws NegativeArraySizeException.
        return new int[n][n];
    }

    public static Object[] refs(int n) {
        return new Object[n];
    }
}
