/*
 * Runs a fixed series of checks on Java arithmetic, numeric conversions, arrays, exceptions,
 * strings and calls into Y objects, printing output only for informational lines and for results
 * that differ from their expected values. main drives every check in one sequence and calls
 * testFPConv, testNaN and testLongs along the way. The expect, expectFloat and expectLong helpers
 * compare each result with its expected value and report by tag. The static f and d arrays feed
 * testFPConv. main reuses one Y instance, also reached through yint, across many checks. Its
 * order, forder and dorder arrays must be filled by their loops before the Y methods that read
 * them run.
 */
package cysaren.tests;

import java.util.Random;

/** Basic tests of bytecode execution.
 */
public class Z {
    /**
     * The values sit on both sides of zero with fractions .2 and .8, so truncation and rounding
     * give different answers: -1.8f truncates to -1 but would round to -2.
     */
    static float[] f = {-1.8f, -1.2f, 1.2f, 1.8f};
    /**
     * Besides the four ordinary values, MAX_VALUE checks clamping on an out-of-range cast and
     * MIN_VALUE, a tiny positive number, checks that it truncates to zero.
     */
    static double[] d = {-1.8, -1.2, 1.2, 1.8, Double.MAX_VALUE, Double.MIN_VALUE};

    /**
     * A mismatch prints the tag plus both values in decimal and hex, so a failing bit pattern can
     * be read directly.
     */
    public static void testLongs()
    {
        long[] answers = new long[3];
        Y y = new Y (0x1000000000000004L, 0x10000000020L);
        y.longShift(answers);
        
        // The first expected value is the first constructor value shifted left by one
        // (0x1000000000000004 doubled). The second is that value shifted right by one.
        expectLong(0x2000000000000008L, answers[0], "longShift0");
        expectLong(0x0800000000000002L, answers[1], "longShift1");
        expectLong(0x0200000000000000L, answers[2], "longShift2");

        y = new Y (92337203685L, 144L);
        expectLong(13481873109899L, y.notSimpleLong(), "notSimpleLong1");

        y = new Y (144L, 92337203685L);
        expectLong(13296557472236L, y.notSimpleLong(), "notSimpleLong2");

        y = new Y (92337203685L, 92337203685L);
        expectLong(3763422496039281312L, y.notSimpleLong(), "notSimpleLong3");

        y = new Y (144L, 144L);
        expectLong(162333L, y.notSimpleLong(), "notSimpleLong4");
    }

    /**
     * Only prints values and checks nothing, so a wrong NaN result shows up only in the console
     * text.
     */
    public static void testNaN()
    {
        double r = 0.0f;
        double s = 1.0f;
        double t = 1.0f;
        
        double d = 1.1;
        
        // asin is undefined outside [-1, 1], so asin(1.1) yields NaN. Adding t to NaN keeps the
        // sum NaN.
        r = Math.asin(d);
        
        // s is now one
        // t is now one
        s = r + t;
        
        // s is now some NaN value.
        System.out.println("asin result is " + s + " first was " + r +
                           " which was added to " + t);
        
        // Prints the raw bit pattern of the NaN that asin produced.
        System.out.println("result in hex: " + 
            Long.toHexString(Double.doubleToLongBits(r)));
        
        s = 0.5f;
        t = 0.5f;
        
        r = 0.5;
        
        d = 0.5f;
        
        // 0.5 is exact in float, so widening 0.5f to double gives the same input as the literal
        // 0.5 and all four asin calls get the same argument. The results are not checked.
        r = Math.asin(r);
        d = Math.asin(d);
        s = Math.asin(s);
        t = Math.asin(t);

    }

    /**
     * Compares by exact int equality and prints the hex form as well, which makes sign and
     * high-bit errors visible.
     */
    public static void expect(int desired, int result, String tag)
    { 
        if (desired != result)
        {
            System.out.println("Error: " + tag + " expects " + desired
                    + ", got " + result);
            System.out.println("  in hex: expected " + Integer.toHexString(desired)
                    + ", got " + Integer.toHexString(result));
        }
    }

    /**
     * Uses != on doubles, so a NaN in either argument always counts as a mismatch and is reported.
     */
    public static void expect(double desired, double result, String tag)
    {
        if (desired != result)
        {
            System.out.println("Error: " + tag + " expects " + desired
                    + ", got " + result);
        }
    }

    /**
     * Exact float equality: an expected value must match the float-rounded result bit for bit,
     * apart from the NaN and signed-zero rules of ==.
     */
    public static void expectFloat(float desired, float result, String tag)
    {
        if (desired != result)
        {
            System.out.println("Error: " + tag + " expects " + desired
                    + ", got " + result);
        }
    }

    public static void expectLong(long desired, long result, String tag)
    { 
        if (desired != result)
        {
            System.out.println("Error: " + tag + " expects " + desired
                    + ", got " + result);
            System.out.println("  in hex: expected " + Long.toHexString(desired)
                    + ", got " + Long.toHexString(result));
        }
    }

    /* Test that a double is correctly converted to int and long types. */
    static public void testFPConv(double dmv)
    {
        // Java casts from floating point truncate toward zero, so -1.8f and -1.2f both give -1,
        // and 1.2f and 1.8f both give 1.
        expect(-1, (int) f[0], "testFPConv 1");
        expect(-1, (int) f[1], "testFPConv 2");
        expect(1,  (int) f[2], "testFPConv 3");
        expect(1,  (int) f[3], "testFPConv 4");
        
        expectLong(-1L, (long) f[0], "testFPConv 5");
        expectLong(-1L, (long) f[1], "testFPConv 6");
        expectLong(1L,  (long) f[2], "testFPConv 7");
        expectLong(1L,  (long) f[3], "testFPConv 8");
        
        // An out-of-range double cast to int clamps to the nearest int, so MAX_VALUE gives
        // Integer.MAX_VALUE rather than wrapping.
        expect(Integer.MAX_VALUE, (int) d[4], "testFPConv 9");
        expect(-1, (int) d[0], "testFPConv a");
        expect(-1, (int) d[1], "testFPConv b");
        expect(1,  (int) d[2], "testFPConv c");
        expect(1,  (int) d[3], "testFPConv d");
        expect(0,  (int) d[5], "testFPConv e");
        
        expectLong(-1L, (long) d[0], "testFPConv f");
        expectLong(-1L, (long) d[1], "testFPConv g");
        expectLong(1L,  (long) d[2], "testFPConv h");
        expectLong(1L,  (long) d[3], "testFPConv i");
        // The same clamping applies to long: MAX_VALUE becomes Long.MAX_VALUE.
        expectLong(Long.MAX_VALUE, (long) d[4], "testFPConv j");
        expectLong(0,  (long) d[5], "testFPConv k");
    }

    public static void main(String[] args)
        throws Exception
    {
        int myint = 5;
        Y y = new Y(0);
        // yint refers to the same object as y, so calls made at the interface type act on y.
        Yint yint = y;

        double D = Double.MAX_VALUE;
        byte B = (byte) -1 ;
        short S = 1;

        System.out.println("Starting main");
        
        /* Test floating-point conversions.  Check that truncation works 
         * properly.
         */
        testFPConv(D);

        D = -D;
        
        // -Double.MAX_VALUE casts to Integer.MIN_VALUE (0x80000000), and the byte cast keeps only
        // its low 8 bits, so B becomes 0. The later byte-mod-short check expects 0 % 1 = 0 from
        // this.
        B = (byte) (int) D;
        
        System.out.println("D is " + D);
        System.out.println("B is " + B);
        
        /* Test that rotation works. */
        expect(0x4040401F, Y.rotl(0x80808080, -33), "rotl(0x80808080, -33)");
        expect(0x0808082C, Y.rotl(0x80808080, 36), "rotl(0x80808080, 36)");
        expect(0x808080A0, Y.rotl(0x80808080, 32), "rotl(0x80808080, 32)");
        expect(0x80808090, Y.rotl(0x80808080, 16), "rotl(0x80808080, 16)");
        expect(0x80808080, Y.rotl(0x80808080, 0), "rotl(0x80808080, 0)");
        expect(0x08080804, Y.rotl(0x80808080, -4), "rotl(0x80808080, -4)");
        expect(0x80808060, Y.rotl(0x80808080, -32), "rotl(0x80808080, -32)");
        expect(0x080807E4, Y.rotl(0x80808080, -36), "rotl(0x80808080, -36)");
        
        /* Test that the remainder of the operation 'byte-number % short-number'
         * works. 
         */
        expect(0, B % S, "byte mod short");
        
        expect(5, Y.ztest(), "Y.ztest");
        
        testNaN();
        	// That should have shown a NaN.
        
        System.out.println("float of five: " + Y.itof(5));

        
        /* Test some field accesses. */
        System.out.println("Simple field tests");

        y. a_field = 123;
        y. longA = 456l;
        
        if (y. getlongA() != 456l)
            System.out.println("longA error!");

        if (y. geta_field() != 123)
            System.out.println("a_field error!");

        // The same exception object is thrown through Y.throwMe here and passed to instancetest#5
        // later.
        Exception e = new ArithmeticException ("howdy");
        
        try {
            // If throwMe throws, the assignment never happens and myint keeps its value of 5.
            myint = Y. throwMe (e);
        }
        catch (ArithmeticException ex) {
            System.out.println ("Correctly caught ThrowMe, its trace is");
            ex. printStackTrace ();
        }
        
        StringBuffer howdy = new StringBuffer ("hello");
        int order[] = new int[10];
        float forder[] = new float[10];
        double dorder[] = new double[10];

        Y. testDate();

        // Fills order with squares, so order[2] is 4. That is the value the remainder and shift
        // checks below rely on (4 % 4 = 0, 4 >>> order[0] = 4 >>> 0 = 4).
        for (int x = 0; x < order.length; x++)
            order[x] = x * x;
        
        // The int product x * x is widened on store, so forder and dorder hold the exact squares
        // 0..81 used by func and dunc.
        for (int x = 0; x < forder.length; x++) {
            forder[x] = x * x;
            dorder[x] = x * x;
        }
        
        System.out.println("Starting Z.java/main()");

        Z zzz = new Z();

        // Test an invokeinterface.
        expect(123, Y.testInterface(y), "test of invokeInterface");
        
        expect(0, order[2] % 4, "remainder");
        expect(4, order[2] >>> order[ 0 ], ">>>");

        double dtest = 123.456;

        Double myd = new Double (dtest);
        
        yint.setDoubleValue (myd);

        expect(dtest, yint.returnInterfaceDoubleVal(), "double interface");

        myint = y.simple();
        
        /* Throw and catch an array bounds exception. */
        
        try {
            y.throwArrayBoundsExc();
        } catch (ArrayIndexOutOfBoundsException aie) {
            System.out.println ("Got expected ArrayIndexOutOfBoundsException");
        }
        
        /* ...but don't throw one... */
        myint = y.dontThrowArrayBoundsExc();
        
        expect(1, myint, "Y.simple");

        /* test for shorts. */
        System.out.println("Testing shortarray");
        expect(1, y.shortarray[0], "shortarray0");
        expect(2, y.shortarray[1], "shortarray1");
        expect(0, y.shortarray[2], "shortarray2");
        expect(-25536, y.shortarray[3], "shortarray3");
        expect(-25536, y.shortarray[4], "shortarray4");
        expect(-25536, y.shortarray[5], "shortarray5");

        /* Test for booleans. */
        if (y.booleanarray[0] != true)
            System.out.println("Error: bool0");
        
        if (y.booleanarray[1] != true)
            System.out.println("Error: bool1");
        
        if (y.booleanarray[2] != false)
            System.out.println("Error: bool2");
        
        /* Test for bytes. */
        
        expect(1, y.bytearray[0], "bytearray[0]");
        expect(2, y.bytearray[1], "bytearray[1]");
        expect(9, y.bytearray[2], "bytearray[2]");
        expect(10, y.bytearray[3], "bytearray[3]");
        expect(11, y.bytearray[4], "bytearray[4]");
        // 0xfffffffe as an int literal is -2, the value a byte of -2 gives after sign extension.
        expect(0xfffffffe, y.bytearray[5], "bytearray[5]");
        expect(0xfffffffe, y.bytearray[6], "bytearray[6]");
        expect(0, y.bytearray[7], "bytearray[7]");

         // A Random seeded with 1 always produces the same sequence, so the expected result can be
         // a fixed number.
         expect(-724340149, y.randtest(new Random(1)), "random test");

         /* See what -0f looks like! */
         double dOne = -1;

         // The float -0f widens to a double -0.0 that keeps its sign bit.
         double nz[] = new double[]{ -0f, 0f };

         System.out.println("String of negative zero is " + Double.toString(-0f));
         System.out.println("Digits of -0.0 are " + 
             Long.toHexString(Double.doubleToLongBits(nz[0])));
         
         System.out.println("Digits of 0.0 are " + 
             Long.toHexString(Double.doubleToLongBits(nz[1])));
             
         // IEEE comparison treats -0.0 and 0.0 as equal, even though the two hex lines above show
         // different bit patterns.
         boolean b = (nz[0] == nz[1]);
         System.out.println("Does -0.0 equal 0.0? " + b);
         
         // A floating remainder takes the sign of the dividend: -1 % 1.0 is zero, carried as -0.0,
         // which the next line prints.
         dOne %= 1.0f;

         String another = Double.toString(dOne);
         
         System.out.println("Another -0.0: " + another);

        /* Test static methods. */
         System.out.println("Now doing staticTest");
         String s = y.staticTest();
         System.out.println("staticTest string is " + s);
         
         expect(0, y.arraytest(7), "y.arraytest");

         int intlist[] = Y.createIntArray();
         
         expect(9, intlist[0], "Entry 0");
         expect(8, intlist[1], "Entry 1");
         expect(7, intlist[2], "Entry 2");
         expect(6, intlist[3], "Entry 3");
         expect(5, intlist[4], "Entry 4");

         myint = 0;

         double dividend = -13;
         double divisor = 8;
         int   intlist2[][] = Y.createMultiIntArray();
         expect(3, intlist2.length, "Array length");

         // IEEEremainder rounds the quotient to the nearest integer. -13 / 8 = -1.625 rounds to
         // -2, and -13 - (-2 × 8) = 3.
         double ir = Math.IEEEremainder (dividend, divisor);
         expect(3, ir, "Math.IEEEremainder");

         expect(0xDEADBEEF, Y.staticint,  "Static test 1a");
         expect(0xdead0000, Y.staticint1, "Static test 1b");
         expect(0x7fff0000, Y.staticint2, "Static test 1c");
         expect(0x7fff8000, Y.staticint3, "Static test 1d");
         expect(0x7fff, Y.staticint4,     "Static test 1e");
         expect(0x8000, Y.staticint5,     "Static test 1f");
         expect(0x7FFFFFFF, Y.staticint6, "Static test 1g");

         if (Y.staticfloat != 5.5f)
           System.out.println("Static test 2 failed");
         
         expect( -1, Y.anotherstaticint, "Y.anotherstaticint");
         expect( 4, Y.stillanotherstaticint, "Y.stillanotherstaticint");

         if (Y.staticlong != 0xDEADBEEFDEADBEEFL)
           System.out.println("Static test 5 failed");

         /* Test examination of return types from functions. */
         expect(1, Y.instancetest(y), "instancetest#1");
         // Checks the null argument case; the expected result for null is 0.
         expect(0, Y.instancetest(null), "instancetest#2");
         expect(8, Y.instancetest(order), "instancetest#3");

         // A new array of objects holds ten null references, so only the array itself is passed,
         // with no Random instances in it.
         Random randoms[] = new Random[10]; 
         expect(0, Y.instancetest(randoms), "instancetest#4");
         expect(16, Y.instancetest(e), "instancetest#5");

        /* Test floating-point opcodes. */

        y = new Y(1.0f, 2.0f);

        expect(52, y.compFloat(), "compFloat1");
        
        y = new Y(1.0f, 0.0f);
        
        expect(41, y.compFloat(), "compFloat2");

        y = new Y(2.0f, 1.0f);
        
        expect(41, y.compFloat(), "compFloat3");

        // Test double comparisions.
        System.out.println("Now testing double compares");

        myint = Y.compDouble(1.0, 2.0);
        
        if (myint != 52)
            System.out.println("Double comparison ERR! " + myint);

        myint = Y.compDouble(1.0, 0.0);
        
        if (myint != 41)
            System.out.println("Double comparison ERR! " + myint);

        myint = Y.compDouble(1.0, 1.0);
        
        if (myint != 26)
            System.out.println("Double comparison ERR! " + myint);

        System.out.print("Simple double test ");
        
        double dresult = Y.simpleDouble (3.0);
        
        System.out.println(dresult);

        // These compare floats exactly, so each expected value is the exact float result of its
        // call, not a rounded decimal.
        expectFloat( 1002.475f, Y.func(1.0f, 2.0f, forder), "func1");
        expectFloat( 1585.975f, Y.func(2.0f, 4.0f, forder), "func2");
        expectFloat( 2176.3657f, Y.func(3.0f, 8.0f, forder), "func3");
        expectFloat( 2766.0513f, Y.func(4.0f, 9.0f, forder), "func4");
        expectFloat( 3347.1626f, Y.func(5.0f, 7.0f, forder), "func5");

        expect( 1019.5000000, Y.dunc(1.0, 2.0, dorder), "dunc1");
        expect( 1470.8125000, Y.dunc(2.0, 4.0, dorder), "dunc2");
        
        expect( 2033.2916666666665, Y.dunc(3.0, 8.0, dorder), "dunc3");
        expect( 2615.036458333333, Y.dunc(4.0, 9.0, dorder), "dunc4");
        expect( 3207.513142857143, Y.dunc(5.0, 7.0, dorder), "dunc5");
        
        expect(60, Y.zzz(), "Y.zzz");

        /* Test narrowing conversions. */
        if (Y.int2short(0xffffffff) != -1)
            System.out.println("Error in int2short");
        // Narrowing to short keeps the low 16 bits and sign-extends. 0xffff gives -1, 0xfffe gives
        // -2, and 0xffffffff's low half is also 0xffff, so it gives -1.
        if (Y.int2short(1) != 1)
            System.out.println("Error in int2short");
        if (Y.int2short(0xffff) != -1)
            System.out.println("Error in int2short");
        if (Y.int2short(0xfffe) != -2)
            System.out.println("Error in int2short");

        if (Y.int2byte(0xffffffff) != -1)
            System.out.println("Error in int2byte");
        if (Y.int2byte(1) != 1)
            System.out.println("Error in int2byte");
        if (Y.int2byte(0xff) != -1)
            System.out.println("Error in int2byte");
        // Narrowing to byte keeps the low 8 bits, so 0xffffff00 becomes 0 and 0xff becomes -1.
        if (Y.int2byte(0xffffff00) != 0)
            System.out.println("Error in int2byte");

        myint = Y.f(order);
        expect(myint, 0x11d, "Y.f");

        // After Y.f, the first three entries of order are expected to still hold the squares 0, 1
        // and 4.
        expect(0, order[0], "Y.f(0)");
        expect(1, order[1], "Y.f(1)");
        expect(4, order[2], "Y.f(2)");
        
        /* Time two runs of Y.z. */
        long timenow = System.currentTimeMillis();
        
        expect(6300, Y.z(6000, 150), "Y.z");
        
        long timefin = System.currentTimeMillis();
        
        System.out.println("Time required: " + (timefin - timenow));
        
        timenow = System.currentTimeMillis();
        
        expect(6300, Y.z(6000, 150), "Y.z");
        
        timefin = System.currentTimeMillis();
        
        System.out.println("Time required: " + (timefin - timenow));
        
        testLongs();
        
        // str1 and str3 have the same characters, while str2 differs in length and str4 only in
        // its last character. equals compares content, giving true, false and false.
        String str1 = "AAA";
        String str2 = "BB";
        String str3 = "AAA";
        String str4 = "AAB";

        if (str1.equals(str3) != true)
            System.out.println("1 string test failed");
            
        if (str1.equals(str2) != false)
            System.out.println("2 string test failed");

        if (str1.equals(str4) != false)
            System.out.println("3 string test failed");
    }
}
