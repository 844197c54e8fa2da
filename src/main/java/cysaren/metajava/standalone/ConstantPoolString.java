/*
 * Holds a string constant as the pool index of its text and resolves it only on demand.
 * getConstantValue and the pool-aware toString look the index up with pool.getName, while the
 * plain toString shows the raw index.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

class ConstantPoolString extends ConstantPoolRuntimeItem {
    private int index;
    
    ConstantPoolString(int index) {
	this.index = index;
    }
    
    static ConstantPoolItem read(DataInput stream)
	     throws IOException {
	return new ConstantPoolString(stream.readUnsignedShort());
    }
    
    Object getConstantValue(ConstantPool pool)
	throws MetaclassLoaderException {
	return pool.getName(index);
    }
    
    public String toString() {
	return new StringBuffer()
	    .append("String <unresolved reference to pool index ")
	    .append(index)
	    .append(">")
	    .toString();
    }
    
    /**
     * If the lookup throws MetaclassLoaderException, this falls back to the unresolved form, so a
     * bad index prints as the raw index instead of failing.
     */
    public String toString(ConstantPool pool) {
	try {
	    return new StringBuffer()
		.append("\"")
		.append(pool.getName(index))
		.append("\"").toString();
	} catch (MetaclassLoaderException e) {
	    return toString();
	}
    }
    
    int getTag() { return 8; }
}
