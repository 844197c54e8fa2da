/*
 * Verification op asserting that its source is a reference. verify removes the op once the
 * source's type is a Java reference or a return address, and throws VerificationException for any
 * other type.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class VerifyRef extends UnaryVerificationOp {
   public VerifyRef(Value value) {
      super(value);
   }

   public void printAssertion(PrintWriter stream) {
      stream.print("ref ");
      stream.print(source);
   }

   public void verify() throws VerificationException {
      Type t = source.getType();

      if (JavaType.isReference(t) || t instanceof ReturnAddressType) {
         delete();
      } else {
         throw new VerificationException(this, "type is " + t);
      }
   }
}
