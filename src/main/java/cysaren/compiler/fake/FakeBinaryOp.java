/*
 * Gives the fake target binary SSA ops named by an operator string. Every result is typed int,
 * code goes out through FakeEmitter.binaryOp, and value hashing and equality also compare the
 * operator, so different operators on the same sources stay apart.
 */
package cysaren.compiler.fake;

import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.Op;
import cysaren.ssakit.Value;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

/**
 * dest := source1 op source2, for an operator given by name ("+", "-", ...).
 */
public class FakeBinaryOp extends BinaryOp
{
  private String op;

  public FakeBinaryOp(Variable dest, String op, Value source1, Value source2)
  {
    super(dest, source1, source2);
    this.op = op;
  }

  public String getName()
  {
    return op;
  }

  /**
   * Needs a FakeEmitter, else the cast throws ClassCastException; op is passed between the two
   * source locations.
   */
  public void emit(Emitter emitter)
  {
    ((FakeEmitter) emitter).binaryOp(dest.getLocation(), source1.getLocation(),
                                     op, source2.getLocation());
  }

  protected PotentialType computeType()
  {
    return FakeIntType.INT;
  }

  public void verify()
  {
  }

  /**
   * Different operators on the same sources are different values.
   */
  protected int valueHash(ValuePartition partition)
  {
    return ValuePartition.combineHash(super.valueHash(partition), op.hashCode());
  }

  protected boolean structurallyEqual(Op other)
  {
    // The cast assumes other is a FakeBinaryOp; operators are compared by string content, not
    // identity.
    return op.equals(((FakeBinaryOp) other).op);
  }
}
