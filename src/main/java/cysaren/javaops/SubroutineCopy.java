/*
 * Unary op that copies a value coming out of a subroutine into a destination variable, emitted as
 * a plain location-to-location copy. Its type is a deferred union over its single source.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.ssakit.DeferredUnionType;
import cysaren.ssakit.ForwardReference;
import cysaren.ssakit.InconsistentFlowgraph;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

public class SubroutineCopy extends UnaryOp implements ForwardReference {
   public SubroutineCopy(Variable dest, Value source) {
      super(dest, source);
   }

   public void printExpression(PrintWriter stream) {
      stream.print(source + " // from subroutine");
   }

   public void emit(Emitter emitter) throws CodeGenerationException {
      emitter.copy(dest.getLocation(), source.getLocation());
   }

   public void verify() {}

   protected PotentialType computeType() {
      return DeferredUnionType.create(dest, new Value[] { source });
   }

   public void checkConsistency() throws InconsistentFlowgraph {
      super.checkConsistency();

      // Such copies must open their block: an op before this one is only allowed if it is another
      // SubroutineCopy, so a run of them may sit together at the block's start.
      if (getPrev() != null && !(getPrev() instanceof SubroutineCopy)) {
         throw new InconsistentFlowgraph("SubroutineCopy follows " +
                 getPrev() + " in " + getBlock());
      }
   }
}
