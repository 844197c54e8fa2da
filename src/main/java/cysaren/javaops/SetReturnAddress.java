/*
 * Loads a fixed integer into a return-address variable. The constant is emitted as an ordinary int
 * load, or used directly as an immediate operand, while the variable's type is
 * ReturnAddressType.TYPE.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;

/**
 * Sets a return-address variable to a constant.
 *
 **/
public final class SetReturnAddress extends cysaren.ssakit.LoadConstant {
    private int value;

    public SetReturnAddress(cysaren.ssakit.Variable dest, int value) {
	super(dest);
	this.value = value;
    }

    public int getValue() {
	return value;
    }

    /**
     * The emitter sees an int constant, so the return-address type exists only for typing.
     */
    public void emitLoad(Emitter emitter, cysaren.compiler.Location location) throws CodeGenerationException {
	((JavaOpEmitter) emitter).loadIntConstant(location, value);
    }

    /**
     * Lets the target encode the value as an immediate instead of loading it into a location.
     */
    public cysaren.compiler.Location getImmediateLocation(cysaren.compiler.TargetMachine target) {
	return target.immediateValue(value);
    }

    protected cysaren.compiler.PotentialType computeType() {
	return ReturnAddressType.TYPE;
    }

    public void printExpression(PrintWriter stream) {
	stream.print("returnAddress(" + value + ")");
    }
}
