/*
 * Represents an op that loads one int constant into its destination, typed as the world's INT. It
 * emits through JavaOpEmitter and offers the same value to the target machine as an immediate
 * operand. It takes part in common subexpression elimination through valueHash and
 * structurallyEqual.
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
 * Loads a constant int.
 */
public final class LoadIntConstant extends LoadConstant {
   private final int value;

   public LoadIntConstant(Variable dest, int value) {
      super(dest);
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   public void emitLoad(Emitter emitter, Location location) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadIntConstant(location, value);
   }

   public Location getImmediateLocation(TargetMachine target) {
      return target.immediateValue(value);
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).INT;
   }

   public void verify() {}

   public void printExpression(PrintWriter stream) {
      // Printed with no suffix, unlike the float and double loads.
      stream.print(value);
   }

   /**
    * Constants are equal only with the same value.
    */
   protected int valueHash(ValuePartition partition) {
      // The int itself is mixed into the hash, so two loads of 7 hash alike.
      return ValuePartition.combineHash(super.valueHash(partition), value);
   }

   protected boolean structurallyEqual(Op op) {
      // The cast requires op to be a LoadIntConstant; equal values make the two loads
      // interchangeable.
      return value == ((LoadIntConstant) op).value;
   }
}
