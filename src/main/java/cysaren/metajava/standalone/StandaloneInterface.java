package cysaren.metajava.standalone;

import cysaren.compiler.Type;
import cysaren.metajava.Metaclass;

/**
 * An interface read from a class file. Its superclass, java.lang.Object, is only the class
 * file's; subtyping goes by the interfaces a class implements.
 */
final class StandaloneInterface extends StandaloneMetaclass {
    StandaloneInterface(StandaloneWorld world, ConstantPool pool, int flags) {
        super(world, pool, flags);
    }

    public boolean isInterface() { return true; }

    /**
     * An interface implements itself and the interfaces it extends.
     */
    public boolean implementsInterface(Metaclass type) {
        return this == type || super.implementsInterface(type);
    }

    public boolean isSupertype(Type sub) {
        return super.isSupertype(sub)
            || (sub instanceof Metaclass && ((Metaclass)sub).implementsInterface(this));
    }
}
