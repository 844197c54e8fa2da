package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/** Exception describing a verification failure, optionally in an op. */
public class VerificationException extends CompilationException {
    public VerificationException(Op op) {
        super("in " + op);
    }
    
    /**
     * The text is the message, then " in ", then the op.
     */
    public VerificationException(Op op, String message) {
        super(message + " in " + op);
    }

    public VerificationException(String message) {
        super(message);
    }
}
