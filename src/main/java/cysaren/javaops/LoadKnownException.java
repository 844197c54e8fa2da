package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.NullaryOp;

/**
 * Creates an exception that the code throws implicitly, such as a
 * NullPointerException, before it is handed to a handler.
 */
public class LoadKnownException extends NullaryOp {
   private final Metaclass exceptionType;

   public LoadKnownException(AssignableVariable dest, Metaclass exceptionType) {
      super(dest);
      this.exceptionType = exceptionType;
   }

   public Metaclass getExceptionType() {
      return exceptionType;
   }

   /**
    * Each execution makes a new object, so it is neither pure nor removable.
    */
   public boolean isPure() { return false; }

   public boolean isSideEffectFree() { return false; }

   public void emit(Emitter emitter) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).loadKnownException(dest.getLocation(), exceptionType);
   }

   protected PotentialType computeType() {
      return exceptionType;
   }

   public void verify() {}

   public void printExpression(PrintWriter stream) {
      stream.print("new " + exceptionType);
   }
}
