package cysaren.ssakit;

/**
 * An order of the flowgraph's nodes for printing and emission, starting at the entry node.
 */
public abstract class Linearization {

    protected Flowgraph flowgraph;

    protected Linearization(Flowgraph flowgraph) {
        this.flowgraph = flowgraph;
    }

    public Node getStart() {
        return flowgraph.getEntryNode();
    }

    /** The node after node, or null after the last one. */
    public abstract Node getNext(Node node);
}
