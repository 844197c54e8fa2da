/*
 * A storage location identified by a base name and an offset, printed as base@offset, for example
 * frame@8.
 */
package cysaren.compiler.fake;

import cysaren.compiler.Location;

public class FakeLocation extends Location
{
  private String base;
  private int offset;

  public FakeLocation(String base, int offset)
  {
    this.base   = base;
    this.offset = offset;
  }

  public String toString()
  {
	return "" + base + "@" + offset;
  }
}
