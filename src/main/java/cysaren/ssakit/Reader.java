package cysaren.ssakit;

/**
 * An accessor that reads values; it appears in the reader list of each of its sources.
 */
public interface Reader extends Accessor {
    int getSourceCount();

    Value getSource(int index);

    /** Replace a source and move the reader link from the old value to the new one. */
    void replaceSource(int index, Value value);
}
