/*
 * Holds a getfield op reading an instance field of the object given as its single source. Reads of
 * final fields are pure, except in constructors tied to the field's class, where the field may
 * still be written. After handle dereferencing, the original handle can be appended as one extra
 * source that the source accessors expose past the base count. Ops on the same field hash and
 * compare equal for value partitioning.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.Op;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * The <b><code>GetField</code></b> class represents a "getfield" op
 * which reads a value from an instance field of an object.  After
 * handle dereferencing, the original handle may be kept as an extra
 * source.
 */
public class GetField extends UnaryOp implements FieldGetter, UsesHandles {
    public GetField(Variable dest, Value object, Field field,
                    ConstantPoolReference reference, Method inMethod) {
        super(dest, object);
        this.field = field;
        this.reference = reference;
        // A final field counts as pure unless read inside a constructor whose class isSupertype of
        // the field's class, where the field may not yet hold its last value.
        this.pure = field.isFinal() && !isImpureFinal(inMethod);
    }

    public final Field getField() {
        return field;
    }

    private final Field field;

    private final ConstantPoolReference reference;

    public boolean isSideEffectFree() {
        return true;
    }

    public boolean isPure() {
        return pure;
    }

    /**
     * Lets later analysis mark a read as pure even when the constructor rule above made it impure.
     */
    public void setPure() {
        pure = true;
    }

    private boolean pure;

    private boolean isImpureFinal(Method method) {
        return (method.isConstructor()
                && method.getDefiningClass().isSupertype(field.
                                                         getDefiningClass()));
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).
            getField(dest.getLocation(), field, reference,
                     source.getLocation());
    }

    /**
     * The handle in source 0 is replaced by its pointer; with retain, the handle comes back
     * through setHandle.
     */
    public void insertHandleDereferencing(Hashtable handleTable,
                                          boolean retain) {
        DereferenceHandle.insert(handleTable, this, 0, retain);
    }

    private Value handle = null;

    public void setHandle(Value value) {
        // A handle may be attached only once per op.
        CompilerObject.assert_(handle == null);
        handle = value;
    }

    /**
     * With one base source and a handle attached, the count is 2 and index 1 refers to the handle.
     */
    public int getSourceCount() {
        int superCount = super.getSourceCount();
        if (handle == null) {
            return superCount;
        }
        return superCount + 1;
    }

    public Value getSource(int n) {
        // The handle sits just past the base sources, so only that one index is redirected.
        if (n == super.getSourceCount() && handle != null) {
            return handle;
        }
        return super.getSource(n);
    }

    protected void setSource(int n, Value value) {
        if (n == super.getSourceCount() && handle != null) {
            handle = value;
        } else {
            super.setSource(n, value);
        }
    }

    /**
     * The field's declared type is promoted, and a class-loading failure surfaces as a
     * verification error.
     */
    protected PotentialType computeType() throws VerificationException {
        try {
            return field.getType().promoteType();
        }
        catch(MetaclassLoaderException e) {
            throw new VerificationException(e.toString());
        }
    }

    public void verify() throws VerificationException {
        // The object's static type must be a subtype of the class that defines the field.
        if (!source.getType().isSubtype(field.getDefiningClass())) {
            throw new VerificationException(this);
        }
    }

    protected int valueHash(ValuePartition partition) {
        // Mixing in the field's hash keeps reads of different fields with equal sources apart.
        return ValuePartition.combineHash(super.valueHash(partition),
                                          field.hashCode());
    }

    protected boolean structurallyEqual(Op op) {
        // Fields are compared by identity. The cast assumes op is a GetField, so callers must only
        // compare like ops.
        return field == ((GetField)op).field;
    }

    public void printExpression(PrintWriter stream) {
        stream.print(source);

        if (handle != null)
            stream.print("/" + handle);

        stream.print("." + field.getName());
    }
}
