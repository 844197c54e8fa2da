package cysaren.metajava;

/**
 * A reference to an entry in the pool of a class that is itself named by a class constant
 * elsewhere: the owner is the class that ownerReference resolves to.
 */
public final class IndirectPoolReference extends ConstantPoolReference {
    private final ConstantPoolReference ownerReference;

    private IndirectPoolReference(ConstantPoolReference ownerReference, Metaclass owner,
                                  int index) {
        super(owner, index);
        this.ownerReference = ownerReference;
    }

    /**
     * Entry index of the pool of the class named by ownerReference, which is resolved here.
     */
    public static ConstantPoolReference newPoolReference(ConstantPoolReference ownerReference,
                                                         int index)
            throws MetaclassLoaderException {
        Metaclass owner = (Metaclass) ownerReference.getConstantClass();
        return new IndirectPoolReference(ownerReference, owner, index);
    }

    public boolean isDirect() {
        return false;
    }

    /**
     * The reference to the class constant that names the owner.
     */
    public ConstantPoolReference getOwnerReference() {
        return ownerReference;
    }

    protected String ownerToString() {
        return ownerReference + "/";
    }
}
