/*
 * An op that allocates a multi-dimensional array with one source per given dimension size, writing
 * the array to dest. Through CheckEliminator, it tells each NullCheckOp reader of its result that
 * the value is not null. It then emits through JavaOpEmitter, branching to the target or the
 * exception node, and records allocation in the method properties.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class MultiNewArray extends CheckedSingleResultOp
  implements CheckEliminator
{
  public MultiNewArray(Variable dest,
                       ArrayType type,
                       ConstantPoolReference reference,
                       Value[] dimensions,
                       Node target,
                       Node exceptionNode)
  {
    super(dest, target, exceptionNode);
    this.type = type;
    this.dimensions = dimensions;
    this.reference = reference;
  }

  /**
   * Builds the op without a destination or control-flow targets; all three are passed as null to
   * the superclass.
   */
  public MultiNewArray(ArrayType type,
                       ConstantPoolReference reference,
                       Value[] dimensions)
  {
    super(null, null, null);
    this.type = type;
    this.dimensions = dimensions;
    this.reference = reference;
  }

  protected Type getResultType() {
    return type;
  }

  public boolean isSideEffectFree() {
    return true;
  }

  /**
   * The op reports no side effects but is not pure, so LoopInvariantMotion, which moves only ops
   * whose isPure is true, leaves it inside the loop.
   */
  public boolean isPure() {
    return false;
  }

  public void propagateCheckElimination() {
    Vector uses = null;
    // Matching readers are gathered first and notified afterwards, so the walk over dest's readers
    // ends before any NullCheckOp is told.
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

  public void emit(Emitter emitter) throws CodeGenerationException {
    ((JavaOpEmitter) emitter).multiNewArray(dest.getLocation(),
                                                    type,
                                                    reference,
                                                    Value.getLocations(dimensions),
                                                    target.getLabel(emitter),
                                                    exceptionNode.getLabel(emitter),
                                                    fallsThroughOnSuccess(emitter));
  }

  public void verify() throws VerificationException { }

  public void printExpression(PrintWriter stream) {
    JavaType t = type;
    // One element level is stripped per dimension: for an int[][][] type with two dimensions a and
    // b, this prints the int[] element type followed by "[a][b]".
    for ( int i = 0;  i < dimensions.length;  ++i )
      t = ((ArrayType) t).getElementType();
    stream.print(new StringBuffer().append("MultiNewArray ").append(t).toString());
    for ( int i = 0;  i < dimensions.length;  ++i )
      stream.print(new StringBuffer().append("[").append(dimensions[i]).append("]").
                   toString());
  }

  public final int getSourceCount() {
    return dimensions.length;
  }

  public final Value getSource(int n) {
    return dimensions[n];
  }

  protected final void setSource(int n, Value value) {
    dimensions[n] = value;
  }

  public void setProperties(MethodProperties properties) {
    super.setProperties(properties);
    properties.allocatesObjects = true;
    // Keeps the largest dimension count among all such ops in the method, for example 3 if ops of
    // 2 and 3 dimensions appear.
    properties.maxMultiNewArrayDimensions = Math.max(properties.maxMultiNewArrayDimensions, dimensions.length);
  }

  private final ArrayType type;
  private final ConstantPoolReference reference;
  private final Value[] dimensions;

}
