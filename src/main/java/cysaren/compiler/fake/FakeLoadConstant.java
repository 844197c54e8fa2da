/*
 * Loads an int constant into an SSA variable on the fake target. It prints as the bare number,
 * emits through FakeEmitter.loadConstant, can hand the constant out as an immediate operand, and
 * counts loads of equal constants as one value.
 */
package cysaren.compiler.fake;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

/**
 * dest := an int constant.
 */
public class FakeLoadConstant extends LoadConstant
{
  private int value;

  public FakeLoadConstant(Variable dest, int value)
  {
    super(dest);
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  protected PotentialType computeType()
  {
    return FakeIntType.INT;
  }

  public void printExpression(PrintWriter stream)
  {
    stream.print(value);
  }

  /**
   * Writes value to the location given, which need not be dest's own; a non-fake emitter makes the
   * cast throw.
   */
  public void emitLoad(Emitter emitter, Location location)
  {
    ((FakeEmitter) emitter).loadConstant(location, value);
  }

  public Location getImmediateLocation(TargetMachine target)
  {
    return target.immediateValue(value);
  }

  /**
   * Loads of different constants are different values.
   */
  protected int valueHash(ValuePartition partition)
  {
    return ValuePartition.combineHash(super.valueHash(partition), value);
  }

  protected boolean structurallyEqual(Op op)
  {
    // The cast assumes op is a FakeLoadConstant: loads of 7 and 7 match, 7 and 8 do not.
    return ((FakeLoadConstant) op).value == value;
  }
}
