package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Constant;
import cysaren.metajava.MetaclassLoaderException;

/**
 * Base of all constant pool entries; entryCount is how many pool indices an entry consumes.
 */
abstract class ConstantPoolItem implements Constant {
    int entryCount() { return 1; }
    
    /**
     * The stream must sit on a tag byte; the payload read depends on it. Unknown tags throw,
     * because the payload length is then unknown.
     */
    static ConstantPoolItem read(DataInput stream)
	     throws MetaclassLoaderException, IOException {
	int tag = stream.readUnsignedByte();
	switch (tag) {
	case 1:
	    return ConstantPoolUtf8.read(stream);
	case 7:
	    return UnresolvedPoolClass.read(stream);
	case 8:
	    return ConstantPoolString.read(stream);
	case 9:
	    return UnresolvedPoolFieldRef.read(stream);
	case 10:
	    return UnresolvedPoolMethodRef.read(stream);
	case 11:
	    return UnresolvedPoolInterfaceMethodRef.read(stream);
	case 12:
	    return ConstantPoolNameAndType.read(stream);
	case 5:
	    return ConstantPoolLong.read(stream);
	case 3:
	    return ConstantPoolInteger.read(stream);
	case 4:
	    return ConstantPoolFloat.read(stream);
	case 6:
	    return ConstantPoolDouble.read(stream);
	default:
	    throw new MetaclassLoaderException(
		new StringBuffer()
		    .append("unknown constant pool tag: ")
		    .append(tag).toString());
	}
    }
    
    abstract int getTag();

    /**
     * Entries that refer to other pool indices override this to show resolved values.
     */
    public String toString(ConstantPool pool) { return toString(); }
}
