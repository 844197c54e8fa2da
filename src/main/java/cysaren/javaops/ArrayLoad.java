/*
 * Loads one element of an array as a binary operation with source1 as the array and source2 as the
 * index. An optional handle is exposed as a third source. computeType derives the result from the
 * array's potential type and caches that type in arrayType. getArrayType, and therefore emit,
 * depends on computeType having run first. The operation is side-effect free but counts as pure
 * only after setPure.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.metajava.NullType;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.DeferredType;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class
ArrayLoad
    extends BinaryOp
    implements UsesHandles
{
    public ArrayLoad(Variable dest, Value array, Value index,
		     JavaType baseType)
	{
	    super(dest, array, index);
	    // baseType is used only as the result type when the array is statically the null type.
	    this.baseType = baseType;
	}

    public Type
    getArrayType()
	throws CompilationException
    {
	// arrayType is set only by computeType. The first call that finds a deferred type stores the
	// resolved type back into the field, so later calls skip resolution.
	CompilerObject.assert_(arrayType != null);
	if (arrayType instanceof DeferredType)
	    arrayType = ((DeferredType) arrayType).resolve();
	return (Type) arrayType;
    }

    public boolean
    isSideEffectFree()
	{ return true; }

    /**
     * Starts false. setPure can only turn it on; nothing turns it off again.
     */
    private boolean pure = false;

    public void
    setPure()
	{ pure = true; }

    public boolean
    isPure()
	{ return pure; }

    public void
    emit(Emitter emitter)
	throws CompilationException
    {
	ArrayType type = (ArrayType) JavaType.forType(getArrayType());
	((JavaOpEmitter) emitter).
	    arrayLoad(dest.getLocation(),
		      source1.getLocation(),
		      type.getElementType(),
		      source2.getLocation());
    }

    public void
    insertHandleDereferencing(Hashtable table, boolean retain)
    {
	// Operand 0, the array, is the one that gets the handle dereference.
	DereferenceHandle.insert(table, this, 0, retain);
    }

    private Value handle = null;
    private JavaType baseType;
    private PotentialType arrayType;

    public void
    setHandle(Value value)
    {
	// A handle may be attached only once.
	CompilerObject.assert_(handle == null);
	handle = value;
    }

    public int
    getSourceCount()
    {
	int superCount = super.getSourceCount();
	// The handle takes the next index after the base sources. With the usual two sources, the
	// handle is source 2 and the count becomes 3.
	if (handle == null)
	    return superCount;
	else
	    return superCount + 1;
    }

    public Value
    getSource(int n)
    {
	if (n == super.getSourceCount() && handle != null)
	    return handle;
	else
	    return super.getSource(n);
    }

    protected void
    setSource(int n, Value value)
    {
	// This mirrors getSource. Without a handle, index 2 falls through to the superclass, which
	// decides what happens.
	if (n == super.getSourceCount() && handle != null)
	    handle = value;
	else
	    super.setSource(n, value);
    }

    /**
     * If the array's type is still deferred, returns a
     * DeferredArrayElementType, since the element type depends on the
     * static type of the array.  A null array yields the base type.
     */
    protected PotentialType
    computeType()
	throws VerificationException
    {
	arrayType = source1.getPotentialType();

	// The branches run in order. A deferred array type yields a deferred element type tied to
	// dest. A known array type yields its promoted element type. A null array yields baseType.
	// Anything else fails verification.
	if (arrayType instanceof DeferredType)
	    return
		new DeferredArrayElementType(dest, (DeferredType) arrayType);
	else if (arrayType instanceof ArrayType)
	    return ((ArrayType) arrayType).getElementType().promoteType();
	else if (arrayType instanceof NullType)
	    return baseType;
	else
	    throw new VerificationException(this);
    }

    public void
    verify()
	throws VerificationException
    {
	if (!JavaType.isArrayType(source1.getType()))
	    throw
		new VerificationException(this, source1.getType() +
					  " is not an array type");
	// The comparison is by identity with the world's int type, so any other type fails, even an
	// integral one.
	if (source2.getType() != JavaFlowgraph.getWorld(this).INT)
	    throw
		new VerificationException(this, "index " + source2 +
					  " is not an integer");
    }

    /**
     * Prints this operation to <code>stream</code> as
     * <code><i>array</i>[<i>index</i>]</code>, with the handle, if any,
     * after the array.
     */
    public void
    printExpression(PrintWriter stream)
    {
	stream.print(source1);
	if (handle != null)
	    stream.print("/" + handle);
	stream.print("[" + source2 + "]");
    }
}
