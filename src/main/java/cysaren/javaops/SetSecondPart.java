/*
 * Defines the placeholder value for the second half of a double or long. It carries a
 * SecondPartType, UNKNOWN by default, and produces no code.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;

/**
 * Defines a placeholder for the second half of a double or long.
 *
 **/
public class SetSecondPart extends cysaren.ssakit.NullaryOp {
    private final SecondPartType type;

    public SetSecondPart(cysaren.ssakit.Variable dest) {
	super(dest);
	type = SecondPartType.UNKNOWN;
    }

    public SetSecondPart(cysaren.ssakit.Variable dest, SecondPartType type) {
	super(dest);
	this.type = type;
    }

    public void printExpression(PrintWriter stream) {
	stream.print("<" + type + ">");
    }

    /**
     * Emits nothing, because the placeholder has no machine representation.
     */
    public final void emit(Emitter emitter) {
    }

    /**
     * The type is fixed at construction, for example "<long:2>" when printed.
     */
    protected PotentialType computeType() {
	return type;
    }

    public void verify() {
    }
}
