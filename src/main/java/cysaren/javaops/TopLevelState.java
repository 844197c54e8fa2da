/*
 * Execution state for a method's main body, outside any subroutine. Every stack slot and local
 * gets a variable up front, and lookups outside those bounds throw VerificationException.
 */
package cysaren.javaops;

import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

final class TopLevelState extends ExecutionState {
   TopLevelState(BytecodeConverter converter, Block block,
                 int stackSize, int maxLocal)
   {
      super(block);
      // Unlike a subroutine state, all slots and locals are created here eagerly, each named stack
      // or local with its index, so lookups only read the arrays.
      stack = new AssignableVariable[stackSize];

      for (int i = 0; i < stackSize; ++i) {
         stack[i] = converter.newVariable("stack", i);
      }

      locals = new AssignableVariable[maxLocal];

      for (int i = 0; i < maxLocal; ++i) {
         locals[i] = converter.newVariable("local", i);
      }
   }

   Variable getLocal(int n) throws VerificationException {
      if (n >= 0 && n < locals.length) {
         return locals[n];
      } else {
         throw new VerificationException("local " + n + " out of range");
      }
   }

   Variable getStackVariable(int n) throws VerificationException {
      if (n >= 0 && n < stack.length) {
         return stack[n];
      } else {
         throw new VerificationException("stack element " + n +
                                         " out of range");
      }
   }

   int getStackSize() { return stack.length; }
   int getMaxLocals() { return locals.length; }

   private AssignableVariable[] stack;
   private AssignableVariable[] locals;
}
