/*
 * Prints the result of each double comparison operator, and of its negation, for every ordered
 * pair drawn from a fixed table of ordinary, extreme, infinite and NaN values. main loops over the
 * table twice, so each entry is compared with itself and with every other entry, and dcmp prints
 * twelve lines per pair.
 */
package cysaren.tests;

public class MathTest {
    
    public static void main (String[] args) {
        MathTest test = new MathTest ();
        // With n table entries this makes n*n calls; self-pairs show that NaN == NaN is false
        // while infinity == infinity is true.
        for (int i=0; i<doubles.length; i++)
            for (int j=0; j<doubles.length; j++)
                test.dcmp (doubles[i], doubles[j]);
    }
    
    /**
     * The negated lines for == and != print the opposite operator's result, while the four
     * ordering lines apply ! to the result itself.
     */
    public void dcmp (double x, double y) {
        System.out.println ("(" + x + " == " + y + ") = " + (x == y));
        System.out.println ("!(" + x + " == " + y + ") = " + (x != y)); 
        System.out.println ("(" + x + " != " + y + ") = " + (x != y));
        System.out.println ("!(" + x + " != " + y + ") = " + (x == y));
        System.out.println ("(" + x + " < " + y + ") = " + (x < y)); 
        // If either operand is NaN every ordered comparison is false, so each ! line prints true;
        // for x = NaN, y = 1.0, (x < y) = false and !(x < y) = true.
        System.out.println ("!(" + x + " < " + y + ") = " + (! (x < y)));
        System.out.println ("(" + x + " <= " + y + ") = " + (x <= y)); 
        System.out.println ("!(" + x + " <= " + y + ") = " + (! (x <= y)));   
        System.out.println ("(" + x + " > " + y + ") = " + (x > y)); 
        System.out.println ("!(" + x + " > " + y + ") = " + (! (x > y)));
        System.out.println ("(" + x + " >= " + y + ") = " + (x >= y)); 
        System.out.println ("!(" + x + " >= " + y + ") = " + (! (x >= y)));    
    }
    
    /**
     * Math.sqrt(-1) is NaN. MIN_VALUE times MAX_VALUE stays finite at about 8.9e-16, while
     * MIN_VALUE squared and MIN_VALUE / MAX_VALUE underflow to zeros whose sign follows the
     * operands, so the tail mixes 0.0 and -0.0, which compare equal under ==.
     */
    public static final double[] doubles = {
        0.0,
        1.0,
        2.0,
        -1.0,
        Math.E,
        Math.PI,
        Math.sqrt(-1),
        Double.MIN_VALUE,
        Double.MAX_VALUE,
        -Double.MIN_VALUE,
        -Double.MAX_VALUE,
        Double.NaN,
        Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        Double.NaN,
        Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY,
        Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY,
        
        Double.MIN_VALUE * Double.MAX_VALUE,
        Double.MIN_VALUE * -Double.MAX_VALUE,
        -Double.MIN_VALUE * Double.MAX_VALUE,
        -Double.MIN_VALUE * -Double.MAX_VALUE,
        -(Double.MIN_VALUE * Double.MAX_VALUE),
        -(Double.MIN_VALUE * -Double.MAX_VALUE),
        -(-Double.MIN_VALUE * Double.MAX_VALUE),
        -(-Double.MIN_VALUE * -Double.MAX_VALUE),

        Double.MIN_VALUE * Double.MIN_VALUE,
        Double.MIN_VALUE * -Double.MIN_VALUE,
        -Double.MIN_VALUE * Double.MIN_VALUE,
        -Double.MIN_VALUE * -Double.MIN_VALUE,
        -(Double.MIN_VALUE * Double.MIN_VALUE),
        -(Double.MIN_VALUE * -Double.MIN_VALUE),
        -(-Double.MIN_VALUE * Double.MIN_VALUE),
        -(-Double.MIN_VALUE * -Double.MIN_VALUE),

        Double.MIN_VALUE / Double.MAX_VALUE,
        Double.MIN_VALUE / -Double.MAX_VALUE,
        -Double.MIN_VALUE / Double.MAX_VALUE,
        -Double.MIN_VALUE / -Double.MAX_VALUE,
        -(Double.MIN_VALUE / Double.MAX_VALUE),
        -(Double.MIN_VALUE / -Double.MAX_VALUE),
        -(-Double.MIN_VALUE / Double.MAX_VALUE),
        -(-Double.MIN_VALUE / -Double.MAX_VALUE)
    };
    
}
