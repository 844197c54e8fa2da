/*
 * Stores a value into an array element as a statement operation. Sources have fixed positions: 0
 * is the array, 1 the index, 2 the value, and 3 an optional handle. It reports side effects and
 * impurity because it writes memory. The array's potential type is captured during initial type
 * computation and resolved lazily when the store is emitted.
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
import cysaren.ssakit.DeferredType;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class
ArrayStore
    extends StatementOp
    implements UsesHandles
{
    public ArrayStore(Value array, Value index, Value value)
	{
	    this.array = array;
	    this.index = index;
	    this.value = value;
	}

    public int
    getSourceCount()
	{
	    // The count is 3 without a handle and 4 once setHandle has attached one.
	    return handle == null ? 3 : 4;
	}

    public Value
    getSource(int n)
	{
	    // Any index other than 0 to 2, or 3 without a handle, throws InvalidFlowgraph.
	    if (n == 0)
		return array;
	    else if (n == 1)
		return index;
	    else if (n == 2)
		return value;
	    else if (n == 3 && handle != null)
		return handle;
	    else
		throw new InvalidFlowgraph("bad source index");
	}

    protected void
    setSource(int n, Value value)
	{
	    if (n == 0)
		this.array = value;
	    else if (n == 1)
		this.index = value;
	    else if (n == 2)
		this.value = value;
	    else if (n == 3 && handle != null)
		this.handle = value;
	    else
		throw new InvalidFlowgraph("can't happen");
	}

    /**
     * Writing an element changes memory, so the store must never be treated as removable or
     * reorderable like a pure operation.
     */
    public boolean
    isSideEffectFree()
	{ return false; }

    public boolean
    isPure()
	{ return false; }

    protected void
    computeInitialTypes(Vector deferred)
	throws CompilationException
    {
	// The superclass runs first. Then the array's potential type is recorded; getArrayType asserts
	// that this step has happened.
	super.computeInitialTypes(deferred);
	arrayType = array.getPotentialType();
    }

    public Type
    getArrayType()
	throws CompilationException
    {
	CompilerObject.assert_(arrayType != null);
	// A deferred type is resolved on first use and the result replaces the field, so resolution
	// happens at most once.
	if (arrayType instanceof DeferredType)
	    arrayType = ((DeferredType) arrayType).resolve();
	return (Type) arrayType;
    }

    public void
    emit(Emitter emitter)
	throws CompilationException
    {
	ArrayType type = (ArrayType) JavaType.forType(getArrayType());
	((JavaOpEmitter) emitter).
	    arrayStore(array.getLocation(),
		       type.getElementType(),
		       index.getLocation(),
		       value.getLocation());
    }

    /**
     * Operand 0, the array, is the one whose handle is dereferenced.
     */
    public void
    insertHandleDereferencing(Hashtable table, boolean retain)
	{ DereferenceHandle.insert(table, this, 0, retain); }

    private Value handle = null;

    public void
    setHandle(Value value)
	{
	    // The handle may be set only once; a second call fails the assertion.
	    CompilerObject.assert_(handle == null);
	    handle = value;
	}

    private Value array;
    private Value index;
    private Value value;
    private PotentialType arrayType;

    public void
    verify()
	throws VerificationException
    {
	if (!JavaType.isArrayType(array.getType()))
	    throw
		new VerificationException(this, array.getType() +
					  " is not an array type");
	// The index must be the world's int type by identity, so any other type is rejected.
	if (index.getType() != JavaFlowgraph.getWorld(this).INT)
	    throw
		new VerificationException(this, "index " + index +
					  " is not an integer");
    }

    /**
     * Prints this operation to <code>stream</code> as
     * <code><i>array</i>[<i>index</i>] := <i>value</i></code>, with the
     * handle, if any, after the array.
     */
    public void
    printTo(PrintWriter stream)
    {
	stream.print(array);
	if (handle != null)
	    stream.print("/" + handle);
	stream.print("[" + index + "] := " + value);
    }
}
