/*
 * Branch op that enters a subroutine body: successor 0 is the subroutine's first node and
 * successor 1 is the node control resumes at afterwards. It takes no source values, so source
 * access throws InvalidFlowgraph, and emitting it produces at most one jump to the subroutine.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

public class SubroutineCall extends BranchOp {
   public SubroutineCall(Node subroutineNode, Node returnNode) {
      super();
      this.subroutineNode = subroutineNode;
      this.returnNode = returnNode;
   }

   public final int getSuccCount() { return 2; }

   public final Node getSucc(int n) {
      CompilerObject.assert_(n == 0 || n == 1);

      return n == 0 ? subroutineNode : returnNode;
   }

   public final void setSucc(int n, Node node) {
      CompilerObject.assert_(n == 0 || n == 1);

      if (n == 0) {
         subroutineNode = node;
      } else {
         returnNode = node;
      }
   }

   public void emit(Emitter emitter) throws CodeGenerationException {
      // The jump is left out when the subroutine node is laid out right after this op; no code for
      // the return node is emitted here.
      if (getLinearizationNext() != subroutineNode) {
         emitter.jump(subroutineNode.getLabel(emitter));
      }
   }

   public final int getSourceCount() { return 0; }

   public final Value getSource(int n) {
      throw new InvalidFlowgraph();
   }

   protected final void setSource(int n, Value v) {
      throw new InvalidFlowgraph();
   }

   public void verify() {}

   public void printTo(PrintWriter stream) {
      stream.print("call " + subroutineNode + ", return to " + returnNode);
   }

   private Node subroutineNode;
   private Node returnNode;
}
