package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

/**
 * A method of an interface; it is resolved as any other method reference.
 */
class UnresolvedPoolInterfaceMethodRef extends UnresolvedPoolMethodRef {

    UnresolvedPoolInterfaceMethodRef(int classIndex, int natIndex) {
        super(classIndex, natIndex);
    }

    int getTag() { return CONSTANT_InterfaceMethodref; }

    static ConstantPoolItem read(DataInput stream) throws IOException {
        int classIndex = stream.readUnsignedShort();
        return new UnresolvedPoolInterfaceMethodRef(classIndex, stream.readUnsignedShort());
    }
}
