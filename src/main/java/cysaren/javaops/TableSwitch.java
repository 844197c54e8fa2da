/*
 * Multi-way branch for a table switch: the selector picks a target by its offset from lo, and any
 * other value goes to the default node. Printing and emitting both use lo as the first case label.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.MultiBranch;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class TableSwitch extends MultiBranch {
   public TableSwitch(Value selector, int lo, Node targets[],
                      Node defaultNode)
   {
      super(selector, targets, defaultNode);
      this.lo = lo;
   }

   public String getName() { return "tableswitch"; }

   /**
    * No check is made on the selector's type.
    */
   public void verify() throws VerificationException {}

   public void printTo(PrintWriter stream) {
      stream.print("tableswitch (" + selector + ") { ");

      // Case labels count up from lo: lo 5 with three targets prints cases 5, 6 and 7.
      for (int i = 0, label = lo; i < targets.length; ++i, ++label) {
         stream.print("case " + label + ": goto " + targets[i] + "; ");
      }

      stream.print("default: goto " + defaultNode + "; }");
   }

   public void emit(Emitter emitter) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).tableSwitch(selector.getLocation(),
                                            lo, getTargetLabels(emitter),
                                            defaultNode.getLabel(emitter));
   }

   private int lo;
}
