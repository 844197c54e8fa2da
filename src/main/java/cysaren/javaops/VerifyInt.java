/*
 * Checks that a value is an int. verify deletes the op when the source's type passes
 * JavaType.isInt, and otherwise throws a VerificationException naming that type. printAssertion
 * shows the check as "int" followed by the source.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyInt extends UnaryVerificationOp {
   public VerifyInt(Value value) {
      super(value);
   }

   public void printAssertion(PrintWriter stream) {
      stream.print("int ");
      stream.print(source);
   }

   public void verify() throws VerificationException {
      Type t = source.getType();

      if (JavaType.isInt(t)) {
         delete();
      } else {
         throw new VerificationException(this, "type is " + t);
      }
   }
}
