/*
 * Produces, with no sources, the exception value that handler code receives. The value is typed as
 * the world's Throwable class and emitted through one emitter call into the destination's
 * location.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.NullaryOp;

/**
 * Fetches the exception that an op raised, at the head of a handler.
 */
public class GetPendingException extends NullaryOp {
   public GetPendingException(AssignableVariable dest) {
      super(dest);
   }

   /**
    * Both this and isSideEffectFree return false, because the value comes from whichever op threw
    * rather than from any source.
    */
   public boolean isPure() { return false; }

   public boolean isSideEffectFree() { return false; }

   public void emit(Emitter emitter) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).getPendingException(dest.getLocation());
   }

   protected PotentialType computeType() {
      return JavaFlowgraph.getWorld(this).getThrowableClass();
   }

   /**
    * Nothing to check, as there are no sources.
    */
   public void verify() {}

   public void printExpression(PrintWriter stream) {
      stream.print("pendingException");
   }
}
