/*
 * Loads null as an SSA constant. Its type is the world's null type, and its immediate form comes
 * from the target machine. propagateCheckElimination passes the fact on by telling each
 * NullCheckOp that reads the destination that the value is null. It defines no valueHash or
 * structurallyEqual of its own, so comparison is left to LoadConstant.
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
import cysaren.ssakit.Reader;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

/**
 * Loads the null reference.  All nulls are equal, so the class alone decides
 * value equality.  The null checks that read it are told it is null.
 */
public final class LoadNullConstant extends LoadConstant implements CheckEliminator {
   public LoadNullConstant(Variable dest) {
      super(dest);
   }

   public void emitLoad(Emitter emitter, Location location) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadNullConstant(location);
   }

   public Location getImmediateLocation(TargetMachine target) {
      return target.immediateNullValue();
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).getNullType();
   }

   public void verify() {}

   public void propagateCheckElimination() {
      // Readers are copied out before any is notified, so the scan over dest's reader list
      // finishes before any valueIsNull call runs.
      Vector checks = new Vector();
      // Scans from the last reader down, so checks holds the readers in reverse reader order.
      for (int i = dest.getReaderCount() - 1; i >= 0; --i) {
         Reader reader = dest.getReader(i);
         if (reader instanceof NullCheckOp)
            checks.add(reader);
      }
      // Each collected check is told that dest, the loaded value, is null.
      for (int i = 0, n = checks.size(); i < n; ++i)
         ((NullCheckOp) checks.get(i)).valueIsNull(dest);
   }

   public void printExpression(PrintWriter stream) {
      stream.print("null");
   }
}
