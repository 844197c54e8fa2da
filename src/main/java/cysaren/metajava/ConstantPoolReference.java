package cysaren.metajava;

import cysaren.compiler.AssertionFailure;

/**
 * A reference to an entry in a class constant pool. Though references
 * are logically immediately to the entry specified, they are actually
 * indirected through a chain of indirect pools for superclasses.
 */

public abstract class ConstantPoolReference {
    private final Metaclass owner;
    /**
     * Method table indices are stored complemented: method 0 is stored as -1, and method 3 as -4,
     * because ~(-4) = 3.
     */
    private final int index;  // This is a method table index if negative

    ConstantPoolReference(Metaclass owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public final Metaclass getOwner() {
        return owner;
    }

    public final boolean isMethodEntry() {
        return index < 0;
    }

    public final int getIndex() {
        // Pool and method entries are exclusive. Asking for the wrong kind throws
        // AssertionFailure.
        assert_(!isMethodEntry());
        return index;
    }

    public final int getMethodIndex() {
        assert_(isMethodEntry());
        return ~index;
    }

    /**
     * Return true if the index refers to a constant in the constant
     * pool of the owner; false if it an index of an indirect pool.
     */

    public abstract boolean isDirect();

    /**
     * Return another reference much like this one, but referring
     * to the direct pool of the owner. If this reference is already
     * the main pool reference, it is returned.
     */

    public abstract ConstantPoolReference getOwnerReference();

    /**
     * Dump a description of this reference to a String. This is
     * used for debugging, and not for any external representation.
     */

    public final String toString() {
        String s = ownerToString() + "#";
        try {
            if (index < 0)
                return s + "method" + (~index) + "->" + getConstantMethod();
            else
                return s + index + "->" + owner.poolItemToString(index);
        } catch (MetaclassLoaderException e) {
            // The checked exception is rethrown as an Error so that toString can keep Object's
            // signature.
            throw new Error("unexpected: " + e);  // Really shouldn't happen.
        }
    }

    /**
     * Return a description of the owner of the pool this is in.
     */

    protected abstract String ownerToString();

    /**
     * Record the fact that a class constant found in a (probably
     * indirect) pool in one class exists in a pool in its subclass.
     * Find out where that pool is and return a reference to it.
     */

    public ConstantPoolReference findSuperclassReference(Metaclass superclass)
            throws MetaclassLoaderException {
        // This walks from the referenced class up to the given superclass, adding one indirect
        // pool level per step. The assertion makes sure the walk reaches it. If the class already
        // equals superclass, this same reference is returned.
        Metaclass subclass = (Metaclass) getConstantClass();
        assert_(superclass.isSupertype(subclass));
        ConstantPoolReference ref = this;
        // The classes are compared by identity, so the superclass object must be the one on the
        // chain.
        while (subclass != superclass) {
            ref = IndirectPoolReference.newPoolReference(ref,
                    subclass.getSuperclassPoolIndex());
            subclass = subclass.getSuperclass();
        }
        return ref;
    }

    // -- reference dependent constant pool methods --

    public final int getConstantTag() throws MetaclassLoaderException {
        // 10 is the class-file tag for a method reference, so method entries look like Methodref
        // constants.
        if (index < 0)
            return Constant.CONSTANT_Methodref;
        else return owner.getConstantTag(index);
    }

    public final int getConstantInt() throws MetaclassLoaderException {
        // Each typed getter is valid only for a pool entry, not for a method table entry.
        assert_(index >= 0);
        return owner.getConstantInt(index);
    }

    public final long getConstantLong() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantLong(index);
    }

    public final float getConstantFloat() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantFloat(index);
    }

    public final double getConstantDouble() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantDouble(index);
    }

    public final String getConstantString() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantString(index);
    }

    public final String getConstantName() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantName(index);
    }

    public final ReferenceType getConstantClass() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantClass(index);
    }

    public final Field getConstantField() throws MetaclassLoaderException {
        assert_(index >= 0);
        return owner.getConstantField(index);
    }

    public final Method getConstantMethod() throws MetaclassLoaderException {
        // This is the only typed getter that accepts both kinds of entry.
        if (index < 0)
            return owner.getMethod(~index);
        else
            return owner.getConstantMethod(index);
    }

    /**
     * Named with an underscore because assert is a Java keyword. It checks whether or not
     * assertions are enabled in the JVM.
     */
    protected static void assert_(boolean condition) {
        if (!condition)
            throw new AssertionFailure();
    }

}
