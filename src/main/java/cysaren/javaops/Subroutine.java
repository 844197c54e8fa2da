package cysaren.javaops;

import cysaren.ssakit.Block;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A converted jsr subroutine: its entry, its shared return block, the caller
 * stack slots it reads (highest slot first, so [0] holds the return address),
 * the values it leaves on the stack (lowest slot first) and the locals it may
 * change (null where untouched).
 */
final class Subroutine {
   Subroutine(int startPC, Block startBlock, Block returnBlock,
              Variable[] stackArgs, Value[] stackResults, Value[] modifiedLocals)
   {
      this.startPC = startPC;
      this.returnBlock = returnBlock;
      this.stackArgs = stackArgs;
      this.stackResults = stackResults;
      this.modifiedLocals = modifiedLocals;
   }

   int getStartPC() { return startPC; }
   Variable[] getStackArgs() { return stackArgs; }
   Value[] getStackResults() { return stackResults; }
   Value[] getModifiedLocals() { return modifiedLocals; }

   SubroutineReturn getReturn() {
      return (SubroutineReturn) returnBlock.getBranch();
   }

   private final int startPC;
   private final Block returnBlock;
   private final Variable[] stackArgs;
   private final Value[] stackResults;
   private final Value[] modifiedLocals;
}
