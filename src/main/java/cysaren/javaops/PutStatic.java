/*
 * Represents storing a single value into a static field as an SSA statement. The value is its only
 * source. verify checks that value against the field's promoted type, and emit passes the field,
 * its constant-pool reference and the value's location to a JavaOpEmitter.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.VerificationException;

/**
 * Sets the value of a static field.
 *
 **/
public final class PutStatic extends cysaren.ssakit.StatementOp implements FieldOp {
    private final cysaren.metajava.Field field;

    private cysaren.ssakit.Value value;

    public PutStatic(cysaren.metajava.Field field, cysaren.metajava.ConstantPoolReference reference, cysaren.ssakit.Value value) {
	this.field = field;
	this.value = value;
	this.reference = reference;
    }

    public final cysaren.metajava.Field getField() {
	return field;
    }

    /**
     * Constant-pool entry for the field, passed through to the emitter.
     */
    private final cysaren.metajava.ConstantPoolReference reference;

    /**
     * A static store changes global state, so it is neither side-effect free nor pure.
     */
    public boolean isSideEffectFree() {
	return false;
    }

    public boolean isPure() {
	return false;
    }

    /**
     * Only source index 0 exists, and it is enforced by assertion in getSource and setSource.
     */
    public int getSourceCount() {
	return 1;
    }

    public cysaren.ssakit.Value getSource(int n) {
	CompilerObject.assert_(0 == n);
	return value;
    }

    protected void setSource(int n, cysaren.ssakit.Value value) {
	CompilerObject.assert_(0 == n);
	this.value = value;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter) emitter).putStatic(
		field,
		reference,
		value.getLocation()
		);
    }

    /**
     * Verification fails unless the promoted field type is a supertype of the value's type.
     */
    public void verify() throws CompilationException {
	if (!field.getType().promoteType().isSupertype(value.getType()))
	    throw new VerificationException("invalid assignment of type " + value.getType() + " to " + field.getType() + " field " + field);
    }

    /**
     * Qualifies the field with its defining class, for example "C.f := v".
     */
    public void printTo(PrintWriter stream) {
	stream.print(field.getDefiningClass() + "." + field.getName() + " := " + value);
    }
}
