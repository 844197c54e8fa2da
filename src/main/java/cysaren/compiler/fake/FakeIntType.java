package cysaren.compiler.fake;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;

/**
 * The one type of the fake machine: a word-sized integer.
 */
public class FakeIntType extends Type
{
  public static final FakeIntType INT = new FakeIntType();

  private FakeIntType()
  {
  }

  public AllocationProxy getAllocationProxy(TargetMachine target)
  {
    return ((FakeMachine) target).getIntAllocationProxy();
  }

  public String toString()
  {
    return "int";
  }
}
