package cysaren.ssakit;

/**
 * A broken invariant of the flowgraph, found by a consistency check.
 */
public class InconsistentFlowgraph extends VerificationException {
    public InconsistentFlowgraph(String message) {
        super(message);
    }

    /**
     * The text is the node, a colon, then the message.
     */
    public InconsistentFlowgraph(Node node, String message) {
        super("" + node + ": " + message);
    }
}
