package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.ReferenceType;

/**
 * A class named by the pool. The name is in internal form ("java/lang/String", or an array
 * descriptor); the class is loaded on first use and kept.
 */
class UnresolvedPoolClass extends ConstantPoolItem {
    private int nameIndex;
    private ReferenceType resolved = null;

    UnresolvedPoolClass(int nameIndex) {
        this.nameIndex = nameIndex;
    }

    int getTag() { return CONSTANT_Class; }

    /**
     * The dotted name; arrays keep their descriptor form with dots, as Class.getName gives it.
     */
    String getClassname(ConstantPool pool) throws MetaclassLoaderException {
        return pool.getName(nameIndex).replace('/', '.');
    }

    ReferenceType getMetaclass(ConstantPool pool) throws MetaclassLoaderException {
        if (resolved == null) {
            StandaloneMetaclass owner = pool.getOwner();
            String name = pool.getName(nameIndex);
            if (name.startsWith("[")) {
                // An array class: its descriptor gives the element type.
                Object type = owner.getWorld().parseType(name, owner);
                if (! (type instanceof ReferenceType))
                    throw new MetaclassFormatException("bad class name: " + name);
                resolved = (ReferenceType)type;
            } else
                resolved = owner.findClass(name.replace('/', '.'));
        }
        return resolved;
    }

    static ConstantPoolItem read(DataInput stream) throws IOException {
        return new UnresolvedPoolClass(stream.readUnsignedShort());
    }

    public String toString(ConstantPool pool) {
        try {
            return "class " + getClassname(pool);
        } catch (MetaclassLoaderException e) {
            return toString();
        }
    }

    public String toString() {
        return "class #" + nameIndex;
    }
}
