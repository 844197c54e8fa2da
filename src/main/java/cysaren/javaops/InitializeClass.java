package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;

/**
 * Makes sure a class is initialized before one of its static members is used.
 * Successor 0 is the normal target and successor 1 is where an exception in
 * the initializer goes.
 */
public class InitializeClass extends CheckedBranchOp {
   public InitializeClass(Metaclass metaclass, ConstantPoolReference reference,
                          Node target, Node exceptionNode) {
      super(target, exceptionNode);
      this.metaclass = metaclass;
      this.reference = reference;
   }

   private final Metaclass metaclass;
   private final ConstantPoolReference reference;

   public Metaclass getMetaclass() { return metaclass; }

   /**
    * The class is already initialized here, so only the normal edge is kept.
    */
   public boolean selectDefaultBranch() {
      selectBranch(0);
      return true;
   }

   public int getSourceCount() { return 0; }

   public Value getSource(int n) {
      throw new InvalidFlowgraph("getSource on InitializeClass");
   }

   protected void setSource(int n, Value v) {
      throw new InvalidFlowgraph("setSource on InitializeClass");
   }

   public void verify() {}

   public void emit(Emitter emitter) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).initializeClass(metaclass, reference,
                                                target.getLabel(emitter),
                                                exceptionNode.getLabel(emitter),
                                                getLinearizationNext() == target);
   }

   public void printTo(PrintWriter stream) {
      stream.print("initialize " + metaclass + edgesToString());
   }
}
