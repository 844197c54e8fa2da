/*
 * Holds an int constant from the constant pool, read as a four-byte signed value with readInt.
 * getConstantValue boxes it as an Integer without consulting the pool, and toString prints "int"
 * followed by the number.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolInteger extends ConstantPoolRuntimeItem {
    private int value;
    
    ConstantPoolInteger(int value) {
        this.value = value;
    }
    
    int getValue() { return value; }

    int getTag() { return CONSTANT_Integer; }

    Object getConstantValue(ConstantPool pool) throws MetaclassLoaderException {
        return new Integer(value);
    }

    static ConstantPoolItem read(DataInput stream) throws IOException {
        return new ConstantPoolInteger(stream.readInt());
    }
    
    public String toString() {
        return new StringBuffer().append("int ").append(value).toString();
    }
}
