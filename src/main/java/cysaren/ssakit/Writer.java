package cysaren.ssakit;

/**
 * An accessor that assigns variables; it appears in the writer list of each of its results.
 */
public interface Writer extends Accessor {
    int getResultCount();

    Variable getResult(int index);

    /** Replace a result and move the writer link from the old variable to the new one. */
    void replaceResult(int index, Variable variable);

    Flowgraph getFlowgraph();

    boolean dominates(Op op);
}
