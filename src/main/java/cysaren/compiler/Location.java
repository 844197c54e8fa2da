package cysaren.compiler;

/**
 * A place that holds a value, or an operand: a register, a frame slot, an immediate.
 */
public abstract class Location
{
  private final String name;
  private final int number;
  private final int allocSize;

  /**
   * A location of one word with no name of its own.
   */
  protected Location()
  {
    this("", 0, 1);
  }

  /**
   * number is the register number or offset the subclass gives it; allocSize is the size in
   * words: 1 for int, reference and float, 2 for long and double.
   */
  protected Location(String name, int number, int allocSize)
  {
    this.name = name;
    this.number = number;
    this.allocSize = allocSize;
  }

  public int getAllocSize()
  {
    return allocSize;
  }

  /**
   * True for a constant operand rather than storage.
   */
  public boolean isImmediate()
  {
    return false;
  }

  public String toString()
  {
    return name + number;
  }
}
