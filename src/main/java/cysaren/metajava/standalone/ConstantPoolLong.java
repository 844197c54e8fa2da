/*
 * Holds a long constant from the constant pool, read as eight bytes with readLong and exposed as a
 * primitive or as a boxed Long.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolLong extends ConstantPoolRuntimeItem {
    private long value;

    ConstantPoolLong(long value) {
        this.value = value;
    }
    
    long getValue() { return value; }

    int getTag() { return CONSTANT_Long; }

    Object getConstantValue(ConstantPool pool) throws MetaclassLoaderException {
        return new Long(value);
    }
    
    static ConstantPoolItem read(DataInput stream) throws IOException {
       return new ConstantPoolLong(stream.readLong());
    }
    
    /**
     * Longs take two constant pool slots in the class file format, so the index following this
     * entry is unused.
     */
    public int entryCount() { return 2; } 
    
    public String toString() {
        return new StringBuffer().append("long ").append(value).toString();
    }
}
