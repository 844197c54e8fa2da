package cysaren.metajava.standalone;

import cysaren.metajava.MetaclassLoaderException;

/**
 * A member named by class and NameAndType, as pool indices; kind ("field" or "method") names it
 * in printed form.
 */
abstract class UnresolvedPoolMemberRef extends ConstantPoolItem {
    final int classIndex;
    final int natIndex;
    private final String kind;

    UnresolvedPoolMemberRef(String kind, int classIndex, int natIndex) {
        this.kind = kind;
        this.classIndex = classIndex;
        this.natIndex = natIndex;
    }

    public String toString(ConstantPool pool) {
        try {
            return kind + " " + pool.getClassname(classIndex) + "."
                + pool.getNameAndType(natIndex).toString(pool);
        } catch (MetaclassLoaderException e) {
            return toString();
        }
    }

    public String toString() {
        return kind + " #" + classIndex + ".#" + natIndex;
    }
}
