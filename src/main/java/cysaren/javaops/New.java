/*
 * An op that allocates an instance of one metaclass and writes it to dest, with no sources. It
 * tells each NullCheckOp reader of its result that the value is not null. It then emits a
 * newObject through JavaOpEmitter, branching to the target or the exception node.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class New extends CheckedSingleResultOp
  implements CheckEliminator
{
  public New(Variable dest,
             Metaclass metaclass,
             ConstantPoolReference reference,
             Node target,
             Node exceptionNode)
  {
    super(dest, target, exceptionNode);
    this.metaclass = metaclass;
    this.reference = reference;
  }

  /**
   * Builds the op without a destination or branch targets; the superclass receives null for all
   * three.
   */
  public New(Metaclass metaclass, ConstantPoolReference reference) {
    super(null, null, null);
    this.metaclass = metaclass;
    this.reference = reference;
  }

  public boolean isPure() {
    return false;
  }

  /**
   * Allocation counts as side-effect free only when the class needs no deferred resolution; a
   * loader failure during this check becomes an InternalCompilerError.
   */
  public boolean isSideEffectFree() {
    try {
      return ! metaclass.requiresDeferredResolution();
    } catch ( MetaclassLoaderException e ) {
      throw new InternalCompilerError(new StringBuffer().append(metaclass).append(".requiresDeferredResolution(): ").append(e).toString());
    }
  }

  protected Type getResultType() {
    return metaclass;
  }

  public void propagateCheckElimination() {
    Vector uses = null;
    // The readers are collected before any is notified, so the walk over dest's readers is
    // finished before valueIsNotNull runs.
    for ( int i = dest.getReaderCount() - 1;  i >= 0;  --i ) {
      Reader reader = dest.getReader(i);
      if ( reader instanceof NullCheckOp  ) {
        if ( uses == null )
          uses = new Vector();
        uses.add(reader);
      }
    }
    if ( uses != null ) {
      for ( int i = 0, n = uses.size();  i < n;  ++i )
        ((NullCheckOp) uses.get(i)).valueIsNotNull(dest);
    }
  }

  public void emit(Emitter emitter) {
    ((JavaOpEmitter) emitter).newObject(dest.getLocation(),
                                                    metaclass,
                                                    reference,
                                                    target.getLabel(emitter),
                                                    exceptionNode.getLabel(emitter),
                                                    fallsThroughOnSuccess(emitter));
  }

  public void verify() throws VerificationException { }

  public void printExpression(PrintWriter stream) {
    stream.print(new StringBuffer().append("new ").append(metaclass).toString());
  }

  /**
   * The op reads no values, so source lookups and updates have no valid index and throw
   * InvalidFlowgraph.
   */
  public int getSourceCount() {
    return 0;
  }

  public Value getSource(int n) {
    throw new InvalidFlowgraph("getSource on NullaryOp");
  }

  protected void setSource(int n, Value value) {
    throw new InvalidFlowgraph("getSource on NullaryOp");
  }

  public void setProperties(MethodProperties properties) {
    super.setProperties(properties);
    // Marks the method as one that allocates, after the superclass has set its own properties.
    properties.allocatesObjects = true;
  }

  private final Metaclass metaclass;
  private final ConstantPoolReference reference;

}
