/*
 * Loads a string literal. emitLoad passes both the text and its constant-pool reference to the
 * Java op emitter. getImmediateLocation returns null, so the target is never offered it as an
 * immediate. Its type is the world's String class, and value numbering treats two loads as the
 * same value when their texts are equal, whatever their references.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

/**
 * Loads a string constant from the constant pool.  It is never an immediate.
 */
public final class LoadStringConstant extends LoadConstant {
   private final String value;
   /**
    * Used only by emitLoad; hashing and comparison ignore it.
    */
   private final ConstantPoolReference reference;

   public LoadStringConstant(Variable dest, String value, ConstantPoolReference reference) {
      super(dest);
      this.value = value;
      this.reference = reference;
   }

   public String getValue() {
      return value;
   }

   public void emitLoad(Emitter emitter, Location location) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadStringConstant(location, value, reference);
   }

   public Location getImmediateLocation(TargetMachine target) {
      return null;
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).getStringClass();
   }

   public void verify() {}

   public void printExpression(PrintWriter stream) {
      // The text is printed between double quotes as it stands, with no escaping of quotes or
      // control characters inside it.
      stream.print("\"" + value + "\"");
   }

   protected int valueHash(ValuePartition partition) {
      // Hashes only the text, so loads with equal strings but different pool references share a
      // partition.
      return ValuePartition.combineHash(super.valueHash(partition), value.hashCode());
   }

   protected boolean structurallyEqual(Op op) {
      // equals compares characters; a null value would throw here and in valueHash.
      return value.equals(((LoadStringConstant) op).value);
   }
}
