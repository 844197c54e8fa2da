/*
 * Holds the two outgoing edges of an op that can throw, serves them to the flowgraph by index, and
 * reports through setProperties whether the exception leaves the method or is caught inside it.
 * Subclasses supply the op itself and reuse edgesToString when they print.
 */
package cysaren.javaops;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.java.MethodProperties;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.ExitNode;
import cysaren.ssakit.Node;

/**
 * A branch op that may throw.  Successor 0 is the normal target and
 * successor 1 is where an exception goes.
 */
public abstract class CheckedBranchOp extends BranchOp implements PropertySetter {
   protected CheckedBranchOp(Node target, Node exceptionNode) {
      this.target = target;
      this.exceptionNode = exceptionNode;
   }

   protected Node target;
   protected Node exceptionNode;

   /**
    * Both this and isPure return false, because the op may throw, and a throw is an effect of its
    * own.
    */
   public boolean isSideEffectFree() { return false; }

   public boolean isPure() { return false; }

   public int getSuccCount() { return 2; }

   public Node getSucc(int n) {
      CompilerObject.assert_(n == 0 || n == 1);
      return n == 0 ? target : exceptionNode;
   }

   public void setSucc(int n, Node node) {
      CompilerObject.assert_(n == 0 || n == 1);
      if (n == 0)
         target = node;
      else
         exceptionNode = node;
   }

   /**
    * The edges as printed after the op.
    */
   protected String edgesToString() {
      return " -> goto " + target + ", on exception goto " + exceptionNode;
   }

   public void setProperties(MethodProperties properties) {
      // An exception edge into an ExitNode means the exception escapes the method, and any other
      // target is a handler in it. Flags are only set to true here, so a method with both kinds of
      // op gets both.
      if (exceptionNode instanceof ExitNode)
         properties.throwsExceptions = true;
      else
         properties.catchesExceptions = true;
   }
}
