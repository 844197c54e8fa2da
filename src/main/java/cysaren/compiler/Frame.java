package cysaren.compiler;

/**
 * The storage of one method's activation on a target machine. Subclasses allocate its slots.
 */
public class Frame
{
  protected TargetMachine target;

  protected Frame(TargetMachine target)
  {
    this.target = target;
  }

  public TargetMachine getTargetMachine()
  {
    return target;
  }

  /**
   * The kind of storage a value of the type takes in this frame.
   */
  public AllocationProxy getAllocationProxy(Type type)
  {
    return type.getAllocationProxy(target);
  }
}
