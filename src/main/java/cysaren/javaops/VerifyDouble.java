/*
 * Checks that a value is a double. verify deletes the op when the source's type passes
 * JavaType.isDouble, and otherwise throws a VerificationException naming that type. printAssertion
 * shows the check as "double" followed by the source.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyDouble extends UnaryVerificationOp {
   public VerifyDouble(Value value) {
      super(value);
   }

   public void printAssertion(PrintWriter stream) {
      stream.print("double ");
      stream.print(source);
   }

   public void verify() throws VerificationException {
      Type t = source.getType();

      if (JavaType.isDouble(t)) {
         delete();
      } else {
         throw new VerificationException(this, "type is " + t);
      }
   }
}
