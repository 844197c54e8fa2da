package cysaren.metajava;

/**
 * A reference to an entry in the constant pool of the owner itself.
 */
public final class DirectPoolReference extends ConstantPoolReference {

    private DirectPoolReference(Metaclass owner, int index) {
        super(owner, index);
    }

    public static ConstantPoolReference newPoolReference(Metaclass owner, int index) {
        return new DirectPoolReference(owner, index);
    }

    public boolean isDirect() {
        return true;
    }

    public ConstantPoolReference getOwnerReference() {
        return this;
    }

    protected String ownerToString() {
        return getOwner().getName();
    }
}
