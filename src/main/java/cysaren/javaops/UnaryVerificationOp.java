/*
 * Holds the single source of a verification op. getSource and setSource accept only index 0, which
 * they check with CompilerObject.assert_.
 */
package cysaren.javaops;

import cysaren.compiler.CompilerObject;
import cysaren.ssakit.Value;

/**
 * A verification op with a single source.
 */
public abstract class UnaryVerificationOp extends VerificationOp {
   /**
    * Not final, because setSource replaces it.
    */
   protected Value source;

   public UnaryVerificationOp(Value source) {
      this.source = source;
   }

   public int getSourceCount() { return 1; }

   public Value getSource(int n) {
      CompilerObject.assert_(n == 0);
      return source;
   }

   protected void setSource(int n, Value v) {
      CompilerObject.assert_(n == 0);
      source = v;
   }
}
