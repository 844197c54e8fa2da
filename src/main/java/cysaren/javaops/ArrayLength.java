/*
 * Represents reading an array's length as a unary operation with no side effects. Its result type
 * is always the world's int type. It emits through the Java emitter and verifies that its operand
 * has an array type.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class
ArrayLength
    extends UnaryOp
{
    public ArrayLength(Variable dest, Value object)
	{ super(dest, object); }

    /**
     * Both flags are constantly true, because reading the length writes nothing and depends only
     * on the operand.
     */
    public boolean
    isSideEffectFree()
	{ return true; }

    public boolean
    isPure()
	{ return true; }

    /**
     * The cast means only a JavaOpEmitter can emit this operation; any other emitter raises
     * ClassCastException.
     */
    public void
    emit(Emitter emitter)
	throws CodeGenerationException
    {
	((JavaOpEmitter) emitter).
	    arrayLength(dest.getLocation(),
			source.getLocation());
    }

    protected PotentialType
    computeType()
    {
	return JavaFlowgraph.getWorld(this).INT;
    }

    public void
    verify()
	throws VerificationException
    {
	if (!JavaType.isArrayType(source.getType()))
	    throw
		new VerificationException(this, source.getType() +
					  " is not an array type");
    }

    /**
     * Prints this operation to <code>stream</code> as
     * <code><i>array</i>.length</code>.
     */
    public void
    printExpression(PrintWriter stream)
    {
	stream.print(source + ".length");
    }
}
