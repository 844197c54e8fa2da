/*
 * Holds a pure unary op that yields the Class object for an array's element type. Its result is
 * always typed as the world's class-class, and verification requires the source's static type to
 * be an ArrayType.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ArrayType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class GetArrayElementClass extends UnaryOp {

    public GetArrayElementClass(Variable dest, Value object) {
        super(dest, object);
    }

    public boolean isSideEffectFree() {
        return true;
    }

    public boolean isPure() {
        return true;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).
            getArrayElementClass(dest.getLocation(), source.getLocation());
    }

    protected PotentialType computeType() {
        return ((JavaFlowgraph)getFlowgraph()).getWorld().getClassClass();
    }

    public void verify() throws VerificationException {
        // A source that is not statically an array type has no element class, so the op is
        // rejected.
        if (!(source.getType() instanceof ArrayType)) {
            throw new VerificationException(this);
        }
    }

    public void printExpression(PrintWriter stream) {
        stream.print(source + ".elementClass");
    }
}
