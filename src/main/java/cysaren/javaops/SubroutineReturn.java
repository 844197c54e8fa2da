/*
 * Exit op that returns from a subroutine by comparing a runtime return address with one integer
 * constant per known return target. addReturnTarget loads each constant into a new variable
 * inserted before this op and pairs it with its target node; returnPCs and returnNodes stay
 * index-aligned, and the targets are exposed as hidden successors. Source 0 is the return address,
 * and sources from 1 onward are those constants.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.ExitOp;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class SubroutineReturn extends ExitOp {
   public SubroutineReturn(Value returnPC) {
      super();
      this.returnPC = returnPC;
   }

   public final int getSourceCount() { return returnPCs.size() + 1; }

   public final Value getSource(int n) {
      if (n == 0) {
         return returnPC;
      } else {
         return (Value) returnPCs.get(n - 1);
      }
   }

   protected final void setSource(int n, Value v) {
      if (n == 0) {
         returnPC = v;
      } else {
         returnPCs.set(n - 1, v);
      }
   }

   void addReturnTarget(int pc, Node node) {
      JavaFlowgraph flowgraph = (JavaFlowgraph) node.getFlowgraph();
      Variable v = flowgraph.newVariable("retpc_", pc);

      insertBefore(new LoadIntConstant(v, pc));
      returnNodes.add(node);
      returnPCs.add(v);
      // Registers this op as a reader of the new variable, matching its new place among the
      // sources.
      v.addReader(this);
   }

   public int getHiddenSuccCount() {
      return returnNodes.size();
   }

   public Node getHiddenSucc(int n) {
      return (Node) returnNodes.get(n);
   }

   /**
    * Removes the node and its constant together so the two vectors stay aligned.
    */
   public void removeHiddenSucc(int n) {
      returnNodes.removeElementAt(n);
      returnPCs.removeElementAt(n);
   }

   public void emit(Emitter emitter) throws CodeGenerationException {
      Node next = getLinearizationNext();
      JavaOpEmitter emit = (JavaOpEmitter) emitter;
      // The target laid out next needs no test and no jump, so it becomes last; if no target is
      // next, the final target is last. Example: with targets A, B, C and B next, tests are
      // emitted for A and C and nothing more; with none next, A and B are tested and a jump goes
      // to C.
      int last = returnNodes.size() - 1;
      int n = returnNodes.size();

      for (int i = 0; i < n; ++i) {
         if (returnNodes.get(i) == next) {
            last = i;
            break;
         }
      }

      Location pcLocation = returnPC.getLocation();

      for (int i = 0, n1 = returnNodes.size(); i < n1; ++i) {
         if (i != last) {
            Value value = (Value) returnPCs.get(i);
            Node node = (Node) returnNodes.get(i);

            emit.ifIntEqualJump(pcLocation, value.getLocation(), node.getLabel(emit));
         }
      }

      Node lastNode = (Node) returnNodes.get(last);

      if (lastNode != next) {
         emit.jump(lastNode.getLabel(emitter));
      }
   }

   /**
    * The return address must have ReturnAddressType.
    */
   public void verify() throws VerificationException {
      Type t = returnPC.getType();

      if (!(t instanceof ReturnAddressType)) {
         throw new VerificationException(this, "type is " + t);
      }
   }

   public void printTo(PrintWriter stream) {
      stream.print("ret " + returnPC + " { ");

      for (int i = 0; i < returnPCs.size(); ++i) {
         if (i > 0) {
            stream.print(", ");
         }

         stream.print(returnPCs.get(i) + " -> " + returnNodes.get(i));
      }

      stream.print(" }");
   }

   private Value returnPC;
   private Vector returnPCs = new Vector(2);
   private Vector returnNodes = new Vector(2);
}
