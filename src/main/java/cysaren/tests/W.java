/*
 * Small static and instance routines: a floating-point loop sum, a linear search, null-tolerant
 * string conversion and an accumulator-based factorial; main calls three of them.
 */
package cysaren.tests;

public class W
{
  int value;

  public static double doubleCalc() {
      double x = 0.0;
      // Steps of 1.0 are exact, so y reaches 10.0 and the sum is 0+1+...+9 = 45.0.
      for (double y=0.0; y != 10.0; y += 1.0)
	  x += y;
      return x;
  }
  
  public static void main(String [] argv) {
    W w = new W();
    System.out.println("tests");
    System.out.println("Here is the result " + doubleCalc());
    System.out.println("Calling findIndex");
    findIndex(3, new int[10]);
    System.out.println("Calling addValue");
    w.addValue(10);
  }

  public static void throwIt(Exception ex) throws Exception {
    throw ex;
  }

  public int addValue(int val) {
      return val + value;
  }

  static int findIndex(int v, int [] a)
  {
    for (int i = 0; i < a.length; i++) {
      if (a[i] == v) {
	return i;
      }
    }
    // main searches an all-zero array for 3, so this returns -1.
    return -1;
  }
  
  static String stringOf(Object o) {
    if(o == null) return("null");
    else if (o instanceof String) return((String)o);
    else return(o.toString());
  }

  public int fact(int x)
  {
      int s = 1;
      return recfact(x, s);
  }
  
  public final
  int recfact(int x, int s)
  {
      // The product is carried in s: fact(4) runs recfact(4,1), (3,4), (2,12), (1,24), (0,24) and
      // returns 24; results above 12! wrap in int.
      if (x == 0) return(s);
      else return recfact(x - 1, s * x);
  }
}
