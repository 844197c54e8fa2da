/*
 * Builds the SSA form for a bytecode subroutine body and, once a ret is seen, describes it as a
 * Subroutine. returnFromSubroutine funnels every ret into one return block ending in a
 * SubroutineReturn. makeSubroutine then reads the stack range and touched locals gathered by
 * getStackVariable and getLocal, and inserts copies of them before that block's branch. Data
 * gathered for the call is kept in a SharedState object.
 */
package cysaren.javaops;

import cysaren.compiler.AssertionFailure;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Copy;
import cysaren.ssakit.CopyIfDefined;
import cysaren.ssakit.Goto;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

// Execution state inside a subroutine body.  Locals fall back to the outer
// state on first use; stack slots are created on demand and their range is
// recorded to compute the subroutine's stack arguments and results.

class SubroutineState extends ExecutionState implements SubroutineMarker {
   /**
    * Data gathered while the body is converted: call and return stack pointers, the lowest and
    * highest stack slots used, the return block, and the built Subroutine.
    */
   private static final class SharedState {
      SharedState(ExecutionState outer, int startPC, Block startBlock,
                  int callSP, int minSP, int maxSP)
      {
         this.outer = outer;
         this.startBlock = startBlock;
         this.startPC = startPC;

         name = "subr" + startPC;

         this.callSP = callSP;
         this.minSP = minSP;
         this.maxSP = maxSP;
      }

      Subroutine subr = null;

      final ExecutionState outer;
      final Block startBlock;
      final int startPC;
      final String name;
      final int callSP;
      int returnSP;
      int minSP;
      int maxSP;

      Block returnBlock;
      AssignableVariable returnPCVariable;
   }

   SubroutineState(BytecodeConverter converter, ExecutionState outer,
                   int startPC, Block startBlock)
   {
      super(startBlock);
      this.converter = converter;

      // The body starts one slot above the caller's stack pointer. Example: an outer sp of 3 gives
      // sp, callSP and minSP of 4 and maxSP of 3, an empty range until a slot is used.
      this.sp = outer.sp + 1;
      shared = new SharedState(outer, startPC, startBlock, sp, sp, sp - 1);

      // Both arrays start empty and are filled on first use, so a non-null entry marks a slot or
      // local the body touched.
      this.locals = new Variable[outer.getMaxLocals()];
      this.stack = new Variable[outer.getStackSize()];
   }

   Subroutine makeSubroutine() throws VerificationException {
      // Built only once and cached: getStackResults and getModifiedLocals insert copies into the
      // return block, so building again would add them twice.
      if (shared.subr == null) {
         if (shared.returnBlock == null) {  // no ret reached yet
            return null;
         } else {
            shared.subr = new Subroutine(shared.startPC, shared.startBlock,
                                         shared.returnBlock,
                                         getStackArgs(),
                                         getStackResults(),
                                         getModifiedLocals());
         }
      }

      return shared.subr;
   }

   String getName() { return shared.name; }

   public int getStartPC() { return shared.startPC; }

   int getMaxLocals() { return locals.length; }

   Variable getLocal(int n) throws VerificationException {
      if (n >= 0 && n < locals.length) {
         Variable v = locals[n];

         if (v == null) {
            // The first read borrows the outer state's variable and keeps it.
            v = shared.outer.getLocal(n);
            locals[n] = v;
         }

         return v;
      } else {
         throw new VerificationException("local " + n + " out of range");
      }
   }

   int getStackSize() { return stack.length; }

   Variable getStackVariable(int n) throws VerificationException {
      if (n >= 0 && n < stack.length) {
         Variable v = stack[n];

         if (v == null) {
            // A slot below callSP that the body uses lowers minSP, which widens the argument
            // range.
            if (n < shared.minSP) {
               shared.minSP = n;
            }

            if (n > shared.maxSP) {
               shared.maxSP = n;
            }

            v = converter.newVariable(getName() + "_stack" + n);
            stack[n] = v;
         }

         return v;
      } else {
         throw new VerificationException("stack element " + n +
                                         " out of range");
      }
   }

   void returnFromSubroutine(Value returnPC) throws VerificationException {
      // The first ret creates the return-pc variable and the return block together, as the asserts
      // check; each later ret must leave the stack at the same depth.
      if (shared.returnPCVariable == null) {
         assert_(shared.returnBlock == null);

         shared.returnPCVariable =
                    converter.newVariable(getName() + "_retpc");
         shared.returnBlock =
                    converter.newBlock(getName() + "_ret");
         shared.returnBlock.append(new SubroutineReturn(shared.returnPCVariable));
         shared.returnSP = sp;
      } else {
         assert_(shared.returnBlock != null);

         if (shared.returnSP != sp) {
            throw new VerificationException(
                                 getName() +
                                 ": mismatched stack pointer on second ret");
         }
      }

      // Each ret stores its address into the one shared variable and jumps to the common return
      // block.
      copy(shared.returnPCVariable, returnPC);
      append(new Goto(shared.returnBlock));
   }

   Variable[] getStackArgs() {
      // Slots from minSP up to callSP - 1, top first. Example: callSP 4 and minSP 2 give stack[3]
      // then stack[2].
      Variable[] args = new Variable[shared.callSP - shared.minSP];

      for (int i = shared.callSP - 1, j = 0 ; i >= shared.minSP ; --i, ++j) {
         args[j] = stack[i];
      }

      return args;
   }

   private Value[] getStackResults() {
      // Slots from minSP up to returnSP - 1, each copied into a fresh SSA variable just before the
      // return block's branch. Example: minSP 2 and returnSP 5 give three results, from slots 2, 3
      // and 4.
      Value[] results = new Value[shared.returnSP - shared.minSP];

      for (int i = shared.minSP, j = 0 ; i < shared.returnSP ; ++i, ++j) {
         Variable v = converter.newSSAVariable(getName() + "_push", j);

         shared.returnBlock.insertBeforeBranch(new Copy(v, stack[i]));
         results[j] = v;
      }

      return results;
   }

   private Value[] getModifiedLocals() {
      // Indexed by local number; a null entry is a local the body never accessed, and each
      // accessed one is copied with CopyIfDefined before the return block's branch.
      Value[] modified = new Value[locals.length];

      for (int i = 0; i < locals.length; ++i) {
         Variable local = locals[i];

         if (local != null) {
            SSAVariable v = converter.newSSAVariable(getName() + "_local", i);
            CopyIfDefined copy = new CopyIfDefined(v, local);

            shared.returnBlock.insertBeforeBranch(copy);
            modified[i] = v;
         }
      }

      return modified;
   }

   public String toString() {
      return super.toString() + " in " + getName();
   }

   private void assert_(boolean assertion) {
      if (!assertion) {
         throw new AssertionFailure();
      }
   }

   private SharedState shared;
   private BytecodeConverter converter;

   private Variable locals[];
   private Variable stack[];
}
