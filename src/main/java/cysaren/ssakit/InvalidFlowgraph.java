package cysaren.ssakit;

import cysaren.compiler.InternalCompilerError;

/**
 * A request the flowgraph cannot carry out, such as asking a childless node for a child. It is
 * unchecked, because it marks a bug in the caller.
 */
public class InvalidFlowgraph extends InternalCompilerError {
    public InvalidFlowgraph() {
        super("invalid flowgraph");
    }

    public InvalidFlowgraph(String message) {
        super(message);
    }
}
