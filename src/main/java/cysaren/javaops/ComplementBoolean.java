/*
 * Computes the logical not of an int value as an int. emit picks one of two emitter calls by
 * whether setCanonical has been called, so setCanonical must come before emit to have any effect.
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

/**
 * The boolean complement of an int: 1 if the source is 0, otherwise 0.
 * Once the source is known to be 0 or 1 (canonical), a cheaper form is
 * emitted.
 */
public class ComplementBoolean extends UnaryOp {
    /**
     * Starts false and is never cleared, so once it is set the cheaper form is used from then on.
     */
    private boolean canonical = false;

    public ComplementBoolean(Variable dest, Value source) {
        super(dest, source);
    }

    public void setCanonical() {
        canonical = true;
    }

    protected PotentialType computeType() {
        return JavaFlowgraph.getWorld(this).INT;
    }

    public void verify() throws VerificationException {
        // Only an int source passes, and computeType gives INT whatever the source, so the op maps
        // int to int.
        if (!JavaType.isInt(source.getType()))
            throw new VerificationException(this, "type is " + source.getType());
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        // Both paths write dest from source. The canonical call is correct only if the source
        // really is 0 or 1.
        if (canonical)
            ((JavaOpEmitter) emitter).complementCanonicalBoolean(dest.getLocation(), source.getLocation());
        else
            ((JavaOpEmitter) emitter).complementBoolean(dest.getLocation(), source.getLocation());
    }

    public void printExpression(PrintWriter stream) {
        // For a source printed as v3, this prints !v3.
        stream.print("!" + source);
    }
}
