/*
 * Checks that a value is a float. verify deletes the op when the source's type passes
 * JavaType.isFloat, and otherwise throws a VerificationException naming that type. printAssertion
 * shows the check as "float" followed by the source.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyFloat extends UnaryVerificationOp {
   public VerifyFloat(Value value) {
      super(value);
   }

   public void printAssertion(PrintWriter stream) {
      stream.print("float ");
      stream.print(source);
   }

   public void verify() throws VerificationException {
      Type t = source.getType();

      if (JavaType.isFloat(t)) {
         delete();
      } else {
         throw new VerificationException(this, "type is " + t);
      }
   }
}
