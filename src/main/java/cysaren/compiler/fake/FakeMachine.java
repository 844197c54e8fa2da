package cysaren.compiler.fake;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.TargetMachine;
import cysaren.ssakit.Flowgraph;

/**
 * A target that emits readable pseudo-code through FakeEmitter. Every value is a 4-byte int: locals
 * live at fp@0, fp@4, ... and parameters at ap@0, ap@4, ...; constants are immediates.
 */
public class FakeMachine extends TargetMachine
{
  public static final FakeMachine TARGET = new FakeMachine();

  private static final int WORD = 4;

  private final AllocationProxy intProxy = new IntProxy();

  public String getName()
  {
    return "fake";
  }

  public Frame newFrame()
  {
    return new FakeFrame(this);
  }

  public Emitter newEmitter(Flowgraph flowgraph)
  {
    return new FakeEmitter(System.out, flowgraph.getFrame());
  }

  public Location immediateValue(int value)
  {
    return new FakeImmediate(value);
  }

  AllocationProxy getIntAllocationProxy()
  {
    return intProxy;
  }

  /**
   * Counts the words handed out for locals and for parameters.
   */
  static class FakeFrame extends Frame
  {
    int locals = 0;
    int parameters = 0;

    FakeFrame(TargetMachine target)
    {
      super(target);
    }
  }

  /**
   * The storage of an int: a new frame word for every local or parameter. There are no
   * registers.
   */
  static class IntProxy extends AllocationProxy
  {
    public String getResourceName()
    {
      return "int";
    }

    public Location allocateLocal(Frame frame)
    {
      FakeFrame f = (FakeFrame) frame;
      return new FakeLocation("fp", WORD * f.locals++);
    }

    public Location allocateParameter(Frame frame)
    {
      FakeFrame f = (FakeFrame) frame;
      return new FakeLocation("ap", WORD * f.parameters++);
    }

    public int totalRegisters()
    {
      return 0;
    }

    public int availableRegisters(Frame frame)
    {
      return 0;
    }

    public boolean sharesResources(AllocationProxy proxy)
    {
      return proxy == this;
    }

    public boolean canMerge(AllocationProxy proxy)
    {
      return proxy == this;
    }
  }
}
