/*
 * Holds a float constant from the constant pool, read as four bytes with readFloat and exposed
 * both as a primitive and, through getConstantValue, as a boxed Float. The pool argument is not
 * needed to produce it.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolFloat extends ConstantPoolRuntimeItem {
    private float value;

    ConstantPoolFloat(float value) {
        this.value = value;
    }
    
    float getValue() { return value; }

    int getTag() { return CONSTANT_Float; }

    Object getConstantValue(ConstantPool pool) throws MetaclassLoaderException {
        return new Float(value);
    }
   
    static ConstantPoolItem read(DataInput stream) throws IOException {
        return new ConstantPoolFloat(stream.readFloat());
    }
    
    public String toString() {
        return new StringBuffer().append("float ").append(value).toString();
    }
}
