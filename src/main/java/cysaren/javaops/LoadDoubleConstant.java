/*
 * Represents an op that loads one double constant into its destination, typed as the world's
 * DOUBLE. It emits through JavaOpEmitter and offers the same value to the target machine as an
 * immediate operand. It takes part in common subexpression elimination through valueHash and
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
 * Loads a constant double.
 */
public final class LoadDoubleConstant extends LoadConstant {
   private final double value;

   public LoadDoubleConstant(Variable dest, double value) {
      super(dest);
      this.value = value;
   }

   public double getValue() {
      return value;
   }

   public void emitLoad(Emitter emitter, Location location) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadDoubleConstant(location, value);
   }

   public Location getImmediateLocation(TargetMachine target) {
      return target.immediateValue(value);
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).DOUBLE;
   }

   public void verify() {}

   public void printExpression(PrintWriter stream) {
      // Printed with a D suffix, so 1.5 prints as 1.5D.
      stream.print(value + "D");
   }

   /**
    * Constants are equal only with the same value.
    */
   protected int valueHash(ValuePartition partition) {
      // Bits are compared instead of using ==, so 0.0 and -0.0 stay apart (the second has only the
      // sign bit set) and NaN matches NaN.
      return ValuePartition.combineHashLong(super.valueHash(partition), Double.doubleToLongBits(value));
   }

   protected boolean structurallyEqual(Op op) {
      return Double.doubleToLongBits(value) == Double.doubleToLongBits(((LoadDoubleConstant) op).value);
   }
}
