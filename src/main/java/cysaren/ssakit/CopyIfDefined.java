package cysaren.ssakit;

/**
 * A copy that only exists where its source is defined: when renaming finds no reaching definition
 * of the source, the copy is dropped instead of reporting a use before definition.
 */
public class CopyIfDefined extends Copy {

    public CopyIfDefined(SSAVariable dest, Variable source) {
        super(dest, source);
    }

    void undefinedSource(int index) {
        delete();
    }
}
