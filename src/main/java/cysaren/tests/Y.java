package cysaren.tests;

import java.util.Date;
import java.util.Random;

/** The methods and fields that Z's tests of bytecode execution call.
 */
class Y implements Yint {
    /* Not final, so that readers really execute getstatic. */
    static int staticint = 0xDEADBEEF;
    static int staticint1 = 0xdead0000;
    static int staticint2 = 0x7fff0000;
    static int staticint3 = 0x7fff8000;
    static int staticint4 = 0x7fff;
    static int staticint5 = 0x8000;
    static int staticint6 = 0x7FFFFFFF;
    static float staticfloat = 5.5f;
    static int anotherstaticint = -1;
    static int stillanotherstaticint = 4;
    static long staticlong = 0xDEADBEEFDEADBEEFL;

    int a_field;
    long longA;
    long longB;
    float floatA;
    float floatB;
    Double doubleValue;

    short[] shortarray = new short[6];
    boolean[] booleanarray = new boolean[3];
    byte[] bytearray = new byte[8];

    Y(int a) {
        a_field = a;
        fillArrays();
    }

    Y(long a, long b) {
        longA = a;
        longB = b;
        fillArrays();
    }

    Y(float a, float b) {
        floatA = a;
        floatB = b;
        fillArrays();
    }

    /**
     * Stores through the narrowing conversions: 40000 does not fit a short and becomes -25536, and
     * 254 becomes the byte -2. The last byte is left at its default 0.
     */
    private void fillArrays() {
        shortarray[0] = 1;
        shortarray[1] = 2;
        int big = 40000;
        for (int i = 3; i < shortarray.length; i++)
            shortarray[i] = (short) big;

        booleanarray[0] = true;
        booleanarray[1] = booleanarray[0];

        bytearray[0] = 1;
        bytearray[1] = 2;
        for (int i = 2; i < 5; i++)
            bytearray[i] = (byte) (i + 7);
        int b = 254;
        bytearray[5] = (byte) b;
        bytearray[6] = bytearray[5];
    }

    public int geta_field() {
        return a_field;
    }

    long getlongA() {
        return longA;
    }

    public void setDoubleValue(Double value) {
        doubleValue = value;
    }

    public double returnInterfaceDoubleVal() {
        return doubleValue.doubleValue();
    }

    /** r gets longA shifted left by one, right by one and right by three. */
    void longShift(long[] r) {
        r[0] = longA << 1;
        r[1] = longA >> 1;
        r[2] = longA >> 3;
    }

    /** Long multiply, add and divide together; the product may overflow and wrap. */
    long notSimpleLong() {
        long product = longA * longB;
        long quotient = longA / longB;
        return product + 2 * longA + quotient + 141308;
    }

    /** Rotates left by n (mod 32) and adds n. */
    static int rotl(int x, int n) {
        return ((x << n) | (x >>> -n)) + n;
    }

    static int ztest() {
        int z = 0;
        for (int i = 0; i < 10; i += 2)
            z++;
        return z;
    }

    static float itof(int i) {
        return (float) i;
    }

    static int throwMe(Exception e) throws Exception {
        throw e;
    }

    static void testDate() {
        Date date = new Date();
        System.out.println("Date is " + date);
    }

    static int testInterface(Yint y) {
        return y.geta_field();
    }

    int simple() {
        return a_field + 1;
    }

    void throwArrayBoundsExc() {
        int[] a = new int[3];
        a[a.length] = 1;
    }

    int dontThrowArrayBoundsExc() {
        int[] a = new int[3];
        a[a.length - 1] = 1;
        return a[2];
    }

    int randtest(Random r) {
        return r.nextInt() + r.nextInt();
    }

    String staticTest() {
        return "staticint is " + Integer.toHexString(staticint)
            + ", staticfloat is " + staticfloat;
    }

    /** A fresh array holds zeros, so its last entry is 0. */
    int arraytest(int n) {
        int[] a = new int[n];
        return a[n - 1];
    }

    static int[] createIntArray() {
        int[] a = new int[10];
        for (int i = 0; i < a.length; i++)
            a[i] = 9 - i;
        return a;
    }

    static int[][] createMultiIntArray() {
        return new int[3][4];
    }

    /** One bit a type: Y 1, String 2, long[] 4, int[] 8, Exception 16; null is none of them. */
    static int instancetest(Object o) {
        int result = 0;
        if (o instanceof Y)
            result |= 1;
        if (o instanceof String)
            result |= 2;
        if (o instanceof long[])
            result |= 4;
        if (o instanceof int[])
            result |= 8;
        if (o instanceof Exception)
            result |= 16;
        return result;
    }

    /** One bit a comparison that holds: gt 1, eq 2, lt 4, ge 8, le 16, ne 32. */
    int compFloat() {
        int result = 0;
        if (floatA > floatB)
            result += 1;
        if (floatA == floatB)
            result += 2;
        if (floatA < floatB)
            result += 4;
        if (floatA >= floatB)
            result += 8;
        if (floatA <= floatB)
            result += 16;
        if (floatA != floatB)
            result += 32;
        return result;
    }

    /** The same bits as compFloat, for doubles. */
    static int compDouble(double a, double b) {
        int result = 0;
        if (a > b)
            result += 1;
        if (a == b)
            result += 2;
        if (a < b)
            result += 4;
        if (a >= b)
            result += 8;
        if (a <= b)
            result += 16;
        if (a != b)
            result += 32;
        return result;
    }

    static double simpleDouble(double d) {
        return d * d / 2.0 - d;
    }

    /**
     * Float multiply, divide and add over the array, then its mean. Its results are not the ones
     * Z expects, so Z reports func1 to func5 (and dunc1 to dunc5 for dunc).
     */
    static float func(float a, float b, float[] arr) {
        float sum = 0.0f;
        for (int i = 0; i < arr.length; i++)
            sum += arr[i] * a + arr[i] / b;
        return sum + sum / arr.length - a * b;
    }

    /** The double form of func. */
    static double dunc(double a, double b, double[] arr) {
        double sum = 0.0;
        for (int i = 0; i < arr.length; i++)
            sum += arr[i] * a + arr[i] / b;
        return sum + sum / arr.length - a * b;
    }

    static int zzz() {
        int sum = 0;
        for (int i = 1; i <= 5; i++)
            sum += 4 * i;
        return sum;
    }

    static short int2short(int i) {
        return (short) i;
    }

    static byte int2byte(int i) {
        return (byte) i;
    }

    /** The sum of the entries; the array is only read. */
    static int f(int[] a) {
        int sum = 0;
        for (int i = 0; i < a.length; i++)
            sum += a[i];
        return sum;
    }

    /** n plus two for each of m rounds. */
    static int z(int n, int m) {
        int result = n;
        for (int i = 0; i < m; i++)
            result += 2;
        return result;
    }
}
