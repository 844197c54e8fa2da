/*
 * Models a long literal as an SSA load. emitLoad hands the value to the Java op emitter,
 * getImmediateLocation asks the target machine for an immediate form, and the type is always the
 * world's LONG. valueHash and structurallyEqual together let value numbering merge two loads only
 * when their long values match.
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
 * Loads a constant long.
 */
public final class LoadLongConstant extends LoadConstant {
   /**
    * The literal, fixed at construction.
    */
   private final long value;

   public LoadLongConstant(Variable dest, long value) {
      super(dest);
      this.value = value;
   }

   public long getValue() {
      return value;
   }

   public void emitLoad(Emitter emitter, Location location) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadLongConstant(location, value);
   }

   public Location getImmediateLocation(TargetMachine target) {
      return target.immediateValue(value);
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).LONG;
   }

   public void verify() {}

   public void printExpression(PrintWriter stream) {
      // The L suffix marks the printed literal as a long, so 5 prints as 5L.
      stream.print(value + "L");
   }

   /**
    * Constants are equal only with the same value.
    */
   protected int valueHash(ValuePartition partition) {
      // Mixes the long into the superclass hash, so loads of different values usually fall into
      // different partitions.
      return ValuePartition.combineHashLong(super.valueHash(partition), value);
   }

   protected boolean structurallyEqual(Op op) {
      // The cast assumes op is a LoadLongConstant; an op of any other class throws
      // ClassCastException here.
      return value == ((LoadLongConstant) op).value;
   }
}
