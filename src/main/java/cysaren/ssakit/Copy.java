package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;

/**
 * dest := source. CopyElimination removes these in SSA form; phi deconstruction adds them back
 * where a swap is needed.
 */
public class Copy extends UnaryOp {

    public Copy(Variable dest, Value source) {
        super(dest, source);
    }

    public void printExpression(PrintWriter stream) {
        source.printTo(stream);
    }

    /**
     * Nothing is emitted when both ended up in the same location.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
        Location d = dest.getLocation();
        Location s = source.getLocation();
        if (d != s)
            emitter.copy(d, s);
    }

    protected PotentialType computeType() {
        return DeferredUnionType.create(dest, new Value[] { source });
    }

    public void verify() {
    }
}
