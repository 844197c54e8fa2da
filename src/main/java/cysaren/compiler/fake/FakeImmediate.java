/*
 * A constant operand that reports itself as immediate and prints as # followed by its value, for
 * example #4.
 */
package cysaren.compiler.fake;

import cysaren.compiler.Location;

public class FakeImmediate extends Location
{
  private int value;

  public FakeImmediate(int value)
  {
    this.value = value;
  }

  public String toString()
  {
    return "#" + value;
  }

  public boolean isImmediate()
  {
    return true;
  }
}
