/*
 * Exit op that throws its single source value and leaves the method, emitted through the Java op
 * emitter. When method properties are gathered, it marks the method as throwing exceptions.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.ssakit.ExitOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class Throw extends ExitOp implements PropertySetter {
   public Throw(Value exception) {
      this.exception = exception;
   }

   /**
    * Returns 0 whatever the predecessor's weight is, so a throw adds no weight of its own.
    */
   protected int getBaseWeight(int predWeight) { return 0; }

   public int getSourceCount() { return 1; }

   public Value getSource(int n) {
      // Index 0 is the only source; any other index fails the assertion.
      CompilerObject.assert_(0 == n);

      return exception;
   }

   protected void setSource(int n, Value v) {
      CompilerObject.assert_(0 == n);

      exception = v;
   }

   public void verify() throws VerificationException {}

   public void emit(Emitter emitter) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).throwAndExit(exception.getLocation());
   }

   public void printTo(PrintWriter stream) {
      stream.print("throw " + exception);
   }

   public void setProperties(MethodProperties properties) {
      properties.throwsExceptions = true;
   }

   protected Value exception;
}
