package cysaren.metajava;

/**
 * The type of the null reference (aconst_null). It is a subtype of every reference type, so it
 * meets any of them at that type. Each world has one, from World.getNullType.
 */
public class NullType extends ReferenceType {
    private final World world;

    NullType(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public String getInternalClassName() {
        return "null";
    }

    public ReferenceType commonSupertype(ReferenceType type) {
        return type;
    }

    /**
     * null may be used as a value of any interface.
     */
    public boolean implementsInterface(Metaclass type) {
        return true;
    }

    public String toString() {
        return "null";
    }
}
