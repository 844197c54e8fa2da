package cysaren.compiler;

import cysaren.ssakit.Flowgraph;

/**
 * A machine the compiler generates code for: its frames, emitters, immediate operands and sizes.
 */
public abstract class TargetMachine
{
  protected TargetMachine()
  {
  }

  public abstract String getName();

  /**
   * A frame of this machine with no properties of its own.
   */
  public Frame newFrame()
  {
    return new Frame(this);
  }

  public abstract Emitter newEmitter(Flowgraph flowgraph);

  public abstract Location immediateValue(int value);

  /**
   * The other immediates are needed only by machines that compile Java; a machine without them
   * fails when asked.
   */
  public Location immediateValue(long value)
  {
    throw new InternalCompilerError("no long immediates on " + getName());
  }

  public Location immediateValue(float value)
  {
    throw new InternalCompilerError("no float immediates on " + getName());
  }

  public Location immediateValue(double value)
  {
    throw new InternalCompilerError("no double immediates on " + getName());
  }

  public Location immediateNullValue()
  {
    throw new InternalCompilerError("no null immediates on " + getName());
  }

  /**
   * The size in bytes of an int (or reference) slot.
   */
  public int intSize()
  {
    return 4;
  }

  /**
   * The size in bytes of a long (or double) slot.
   */
  public int longSize()
  {
    return 8;
  }

  public String toString()
  {
    return getName();
  }
}
