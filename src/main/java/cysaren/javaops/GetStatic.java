/*
 * Holds a getstatic op that reads a class field with no sources, so value numbering separates
 * reads only by field identity. A final static field counts as pure unless the read happens inside
 * a static initializer tied to the field's class. There the field may still be changing, which is
 * why setPure exists to override that verdict later.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.NullaryOp;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class GetStatic extends NullaryOp implements FieldGetter {
    public GetStatic(Variable dest,
                     Field field,
                     ConstantPoolReference reference,
                     Method inMethod) {
        super(dest);
        this.field = field;
        this.reference = reference;
        // Inside a static initializer whose class isSupertype of the field's class, a final field
        // may not yet be settled, so the read stays impure.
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

    public void setPure() {
        pure = true;
    }

    private boolean pure;

    private boolean isImpureFinal(Method method) {
        return (method.isStaticInitializer()
                && method.getDefiningClass().isSupertype(field.
                                                         getDefiningClass()));
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).
            getStatic(dest.getLocation(), field, reference);
    }

    protected PotentialType computeType() throws VerificationException {
        try {
            return field.getType().promoteType();
        }
        catch(MetaclassLoaderException e) {
            throw new VerificationException(e.toString());
        }
    }

    /**
     * There is no source whose type could be checked, so verification accepts every instance.
     */
    public void verify() {
    }

    protected int valueHash(ValuePartition partition) {
        // Mixing in the field's hash keeps reads of distinct static fields in separate partitions.
        return ValuePartition.combineHash(super.valueHash(partition),
                                          field.hashCode());
    }

    protected boolean structurallyEqual(Op op) {
        // The cast assumes op is also a GetStatic.
        return field == ((GetStatic)op).field;
    }

    public void printExpression(PrintWriter stream) {
        stream.print(field.getDefiningClass() + "." + field.getName());
    }
}
