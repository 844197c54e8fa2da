package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaMachine;

/**
 * A class, interface, array or the null type: values that are references to objects.
 */
public abstract class ReferenceType extends JavaType {

    public boolean isReference() {
        return true;
    }

    public int vmWords() {
        return 1;
    }

    /**
     * A reference takes one word of the target.
     */
    public int getValueSize(TargetMachine machine) {
        return machine.intSize();
    }

    public AllocationProxy getAllocationProxy(TargetMachine target) {
        return ((JavaMachine) target).getRefAllocationProxy();
    }

    /**
     * Beyond Type's rule (itself, and unions of its subtypes), every reference type is a
     * supertype of null. Subclasses add their own rules.
     */
    public boolean isSupertype(Type t) {
        return super.isSupertype(t) || t instanceof NullType;
    }

    /**
     * Beyond Type's rule, a class that is not final and an interface are compatible: a
     * subclass of the one may implement the other.
     */
    public boolean isCompatible(Type t) {
        if (super.isCompatible(t))
            return true;
        if (!(this instanceof Metaclass) || !(t instanceof Metaclass))
            return false;
        Metaclass a = (Metaclass) this, b = (Metaclass) t;
        return (a.isInterface() && !b.isFinal()) || (b.isInterface() && !a.isFinal());
    }

    /**
     * The nearest type that both this and type are subtypes of.
     */
    public abstract ReferenceType commonSupertype(ReferenceType type)
            throws MetaclassLoaderException;

    public abstract boolean implementsInterface(Metaclass type);

    public boolean isJavaLangObject() {
        return false;
    }

    /**
     * The name as Class.getName gives it: "java.lang.String", or "[Ljava.lang.String;" for an
     * array.
     */
    public String getName() {
        return getInternalClassName().replace('/', '.');
    }
}
