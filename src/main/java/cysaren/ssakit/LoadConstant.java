package cysaren.ssakit;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.TargetMachine;

/**
 * Loads a constant into dest. When LoadImmediates gave dest an immediate operand, the op stays in
 * place as its definition but emits nothing.
 */
public abstract class LoadConstant extends NullaryOp {

    public LoadConstant(Variable dest) {
        super(dest);
    }

    /** Emit the load of the constant into location. */
    public abstract void emitLoad(Emitter emitter, Location location) throws CodeGenerationException;

    /** The target's immediate operand for the constant, or null if it has none. */
    public abstract Location getImmediateLocation(TargetMachine target);

    /** A constant needs no verification. */
    public void verify() {
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        Location location = dest.getLocation();
        if (!location.isImmediate())
            emitLoad(emitter, location);
    }
}
