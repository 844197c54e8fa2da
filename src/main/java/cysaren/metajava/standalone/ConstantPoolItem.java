/*
 * Base of the constant pool entries: read consumes one unsigned tag byte and dispatches to the
 * matching subclass's reader, which consumes the rest of the entry from the same stream.
 * entryCount tells the caller how many pool slots the entry takes.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Constant;
import cysaren.metajava.MetaclassLoaderException;

abstract class ConstantPoolItem implements Constant {
    /**
     * One slot by default; the long and double entries override this to return 2.
     */
    int entryCount() { return 1; }
    
    static ConstantPoolItem read(DataInput stream)
	     throws MetaclassLoaderException, IOException {
	int tag = stream.readUnsignedByte();
	switch (tag) {
	case CONSTANT_Utf8:
	    return ConstantPoolUtf8.read(stream);
	case CONSTANT_Class:
	    return UnresolvedPoolClass.read(stream);
	case 8:
	    return ConstantPoolString.read(stream);
	case CONSTANT_Fieldref:
	    return UnresolvedPoolFieldRef.read(stream);
	case CONSTANT_Methodref:
	    return UnresolvedPoolMethodRef.read(stream);
	case CONSTANT_InterfaceMethodref:
	    return UnresolvedPoolInterfaceMethodRef.read(stream);
	case CONSTANT_NameAndType:
	    return ConstantPoolNameAndType.read(stream);
	case CONSTANT_Long:
	    return ConstantPoolLong.read(stream);
	case CONSTANT_Integer:
	    return ConstantPoolInteger.read(stream);
	case CONSTANT_Float:
	    return ConstantPoolFloat.read(stream);
	case CONSTANT_Double:
	    return ConstantPoolDouble.read(stream);
	// An unrecognised tag aborts the read, because the entry's length is unknown and the bytes
	// that follow cannot be located.
	default:
	    throw new MetaclassLoaderException(
		new StringBuffer()
		    .append("unknown constant pool tag: ")
		    .append(tag).toString());
	}
    }
    
    abstract int getTag();

    /**
     * Entries whose printed form needs the pool, such as strings, override this.
     */
    public String toString(ConstantPool pool) { return toString(); }
}
