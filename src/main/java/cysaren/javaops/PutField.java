/*
 * Represents storing a value into an instance field of an object as an SSA statement. Its sources
 * are the object, the value and, once setHandle has been called, a handle that becomes source 2.
 * insertHandleDereferencing hands source 0, the object, to DereferenceHandle.insert. verify checks
 * the value type against the field's promoted type, and emit passes the object and value locations
 * with the field and its constant-pool reference.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.InvalidFlowgraph;
import cysaren.ssakit.VerificationException;

/**
 * Sets a field of an object.
 *
 **/
public final class PutField extends cysaren.ssakit.StatementOp implements FieldOp, cysaren.javaops.UsesHandles {
    private final cysaren.metajava.Field field;

    /**
     * Sources 0 and 1.
     */
    private cysaren.ssakit.Value object, value;

    public PutField(cysaren.ssakit.Value object, cysaren.metajava.Field field, cysaren.metajava.ConstantPoolReference reference, cysaren.ssakit.Value value) {
	this.field = field;
	this.object = object;
	this.value = value;
	this.reference = reference;
    }

    public final cysaren.metajava.Field getField() {
	return field;
    }

    /**
     * Optional third source, null until setHandle is called.
     */
    private cysaren.ssakit.Value handle = null;

    private final cysaren.metajava.ConstantPoolReference reference;

    /**
     * May be called only once. The assertion rejects a second handle, and after the call
     * getSourceCount reports 3.
     */
    public void setHandle(cysaren.ssakit.Value value) {
	CompilerObject.assert_(handle == null);
	handle = value;
    }

    public boolean isSideEffectFree() {
	return false;
    }

    public boolean isPure() {
	return false;
    }

    public int getSourceCount() {
	return handle == null ? 2 : 3;
    }

    /**
     * Index 2 is valid only while a handle is set. Any other index throws InvalidFlowgraph.
     */
    public cysaren.ssakit.Value getSource(int n) {
	if (n == 0)
	    return object;
	else if (n == 1)
	    return value;
	else if (n == 2 && handle != null)
	    return handle;
	else
	    throw new InvalidFlowgraph("can't happen");
    }

    /**
     * The parameter shadows the field, so index 1 writes through this.value.
     */
    protected void setSource(int n, cysaren.ssakit.Value value) {
	if (n == 0)
	    object = value;
	else if (n == 1)
	    this.value = value;
	else if (n == 2 && handle != null)
	    handle = value;
	else
	    throw new InvalidFlowgraph("can't happen");
    }

    public void insertHandleDereferencing(Hashtable table, boolean retain) {
	DereferenceHandle.insert(table, this, 0, retain);
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter) emitter).putField(
		object.getLocation(),
		field,
		reference,
		value.getLocation()
		);
    }

    /**
     * The value's type must fit the promoted field type, otherwise verification fails with the
     * types and the field named.
     */
    public void verify() throws CompilationException {
	if (!field.getType().promoteType().isSupertype(value.getType()))
	    throw new VerificationException("invalid assignment of type " + value.getType() + " to " + field.getType() + " field " + field);
    }

    /**
     * Prints "object.name := value", or "object/handle.name := value" when a handle is set.
     */
    public void printTo(PrintWriter stream) {
	stream.print(object);
	if (handle != null)
	    stream.print("/" + handle);
	stream.print("." + field.getName() + " := " + value);
    }
}
