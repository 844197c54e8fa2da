/*
 * Represents an op that loads one float constant into its destination, typed as the world's FLOAT.
 * It emits through JavaOpEmitter and offers the same value to the target machine as an immediate
 * operand. It takes part in common subexpression elimination through valueHash and
 * structurallyEqual, which compare raw bit patterns.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

/**
 * Loads a constant float.
 */
public final class LoadFloatConstant extends LoadConstant {
   private final float value;

   public LoadFloatConstant(Variable dest, float value) {
      super(dest);
      this.value = value;
   }

   public float getValue() {
      return value;
   }

   public void emitLoad(Emitter emitter, Location location) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadFloatConstant(location, value);
   }

   public Location getImmediateLocation(TargetMachine target) {
      return target.immediateValue(value);
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).FLOAT;
   }

   public void verify() {}

   public void printExpression(PrintWriter stream) {
      // Printed with an F suffix, so 1.5f prints as 1.5F.
      stream.print(value + "F");
   }

   /**
    * Constants are equal only with the same value.
    */
   protected int valueHash(ValuePartition partition) {
      // Bits are compared instead of using ==, so 0.0f and -0.0f stay apart (the second has only
      // the sign bit set) and NaN matches NaN.
      return ValuePartition.combineHash(super.valueHash(partition), Float.floatToIntBits(value));
   }

   protected boolean structurallyEqual(Op op) {
      return Float.floatToIntBits(value) == Float.floatToIntBits(((LoadFloatConstant) op).value);
   }
}
