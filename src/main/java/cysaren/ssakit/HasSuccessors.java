package cysaren.ssakit;

/**
 * Something with control-flow successors: a node, or the branch that ends a block.
 */
public interface HasSuccessors {
    int getSuccCount();

    Node getSucc(int index);
}
