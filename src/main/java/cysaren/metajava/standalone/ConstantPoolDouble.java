/*
 * Holds a double constant from a class file's constant pool: read takes eight bytes with
 * readDouble, and getConstantValue boxes the value as a Double without consulting the pool.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolDouble extends ConstantPoolRuntimeItem {
    private double value;

    ConstantPoolDouble(double value) {
        this.value = value;
    }
    
    double getValue() { return value; }

    int getTag() { return CONSTANT_Double; }

    Object getConstantValue(ConstantPool pool) throws MetaclassLoaderException {
        return new Double(value);
    }
    
    static ConstantPoolItem read(DataInput stream) throws IOException {
        return new ConstantPoolDouble(stream.readDouble());
    }
    
    /**
     * A double occupies two constant pool slots in the class file format, so the pool index right
     * after this entry is not a separate entry.
     */
    public int entryCount() { return 2; }

    public String toString() {
        return new StringBuffer().append("double ").append(value).toString();
    }
}
