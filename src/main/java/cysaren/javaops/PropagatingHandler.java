package cysaren.javaops;

import cysaren.metajava.ExceptionHandler;
import cysaren.ssakit.Block;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Node;

/**
 * The handler outside all of a method's own handlers: an exception here
 * leaves the method.
 */
final class PropagatingHandler extends Handler {
   PropagatingHandler(BytecodeConverter converter) {
      super(converter.getFlowgraph(), converter.getExceptionVariable());
      this.converter = converter;
   }

   private final BytecodeConverter converter;

   ExceptionHandler getExceptionHandler() { return null; }

   Block getBlock() { return converter.getThrowNode(); }

   String getName() { return "throw"; }

   Handler getNext() { return null; }

   void handleException(Block block) {
      block.append(new Goto(converter.getThrowNode()));
   }

   /**
    * An op whose exception goes to the exit node throws it to the caller.
    */
   Node getPendingExceptionNode() {
      return flowgraph.getExitNode();
   }
}
