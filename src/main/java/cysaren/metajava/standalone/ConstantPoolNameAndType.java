/*
 * Holds a NameAndType pool entry as two raw indices; the name and descriptor text are looked up in
 * the given pool only on request, so a bad index shows up then, and the pool-aware toString falls
 * back to the raw indices.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

/**
 * The name and descriptor of a member, as pool indices of two Utf8 entries.
 */
class ConstantPoolNameAndType extends ConstantPoolItem {
    private int nameIndex;
    private int descriptorIndex;

    ConstantPoolNameAndType(int nameIndex, int descriptorIndex) {
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
    }

    int getTag() { return CONSTANT_NameAndType; }

    String getName(ConstantPool pool) throws MetaclassLoaderException {
        return pool.getName(nameIndex);
    }

    String getDescriptor(ConstantPool pool) throws MetaclassLoaderException {
        return pool.getName(descriptorIndex);
    }

    static ConstantPoolItem read(DataInput stream) throws IOException {
        // The name index comes first in the class file, so it is read into a local before the
        // descriptor index.
        int nameIndex = stream.readUnsignedShort();
        return new ConstantPoolNameAndType(nameIndex, stream.readUnsignedShort());
    }

    public String toString(ConstantPool pool) {
        try {
            return getName(pool) + " " + getDescriptor(pool);
        } catch (MetaclassLoaderException e) {
            return toString();
        }
    }

    public String toString() {
        return "NameAndType #" + nameIndex + " #" + descriptorIndex;
    }
}
