package cysaren.compiler.fake;

import cysaren.compiler.Label;

/**
 * A label of the fake emitter; it prints as its name.
 */
public class FakeLabel implements Label
{
  private String name;

  public FakeLabel(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return name;
  }
}
