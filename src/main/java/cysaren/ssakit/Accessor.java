package cysaren.ssakit;

/**
 * Something that reads or writes values: normally an Op, for the parameters the EntryNode.
 */
public interface Accessor {
    /** The node in which the access takes place. */
    Node getNode();
}
