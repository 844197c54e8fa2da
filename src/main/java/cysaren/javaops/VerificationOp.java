package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.ssakit.StatementOp;

/**
 * A check made by the verifier.  It has no result and deletes itself when
 * the check holds, so none is left when code is emitted.
 */
public abstract class VerificationOp extends StatementOp {

   /**
    * Not free of side effects, so that nothing removes the check before verify runs.
    */
   public boolean isSideEffectFree() { return false; }

   public boolean isPure() { return false; }

   public abstract void printAssertion(PrintWriter stream);

   public void printTo(PrintWriter stream) {
      stream.print("verify ");
      printAssertion(stream);
   }

   public void emit(Emitter emitter) {
      throw new InternalCompilerError("verification op left at emission: " + this);
   }
}
