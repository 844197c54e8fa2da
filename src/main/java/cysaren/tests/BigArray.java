/*
 * Tries to allocate a 500-by-500-by-500-by-500-by-500 double array and prints a message if the
 * heap runs out.
 */
package cysaren.tests;

public class BigArray {
    public static void main(String[] args) {
	try {
	    double d[][][][][] = 
		new double[500][500][500][500][500];
	    d[499][499][499][499][499] = 1.0;
	} catch (OutOfMemoryError e) {
	    System.out.println("Memory exceeded");
	}
    }
}
