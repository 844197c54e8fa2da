/*
 * Represents a lookupswitch as a multi-way branch. values and targets are parallel arrays, so
 * values must have an entry for each target index. printTo and emit walk the two arrays side by
 * side. emit passes the selector's location, the values, one label per target and the default's
 * label to the Java op emitter.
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

/**
 * targets[i] handles selector value values[i]; any other value goes to the default.
 */
public class LookupSwitch extends MultiBranch {
   public LookupSwitch(Value selector, int values[], Node targets[],
                       Node defaultNode)
   {
      super(selector, targets, defaultNode);
      // The array is stored as given, not copied, so later changes by the caller show through.
      this.values = values;
   }

   public String getName() { return "lookupswitch"; }

   public void verify() throws VerificationException {}

   public void printTo(PrintWriter stream) {
      stream.print("lookupswitch (" + selector + ") { ");

      for (int i = 0; i < targets.length; ++i) {
         // For example, a first case with value 3 prints as "case 3: goto " followed by its target
         // node.
         stream.print("case " + values[i] + ": goto " + targets[i] + "; ");
      }

      stream.print("default: goto " + defaultNode + "; }");
   }

   public void emit(Emitter emitter) throws CodeGenerationException {
      ((JavaOpEmitter) emitter).lookupSwitch(selector.getLocation(),
                                             values, getTargetLabels(emitter),
                                             defaultNode.getLabel(emitter));
   }

   private int values[];
}
