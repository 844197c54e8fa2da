/*
 * Models a field of a loaded class, built either from explicit values or from a field record in a
 * class file stream. Its type descriptor is parsed lazily, and a ConstantValue attribute is
 * recorded through a static table of attribute handlers. It also holds the instance offset a
 * layout policy assigns; that offset is set once and only for non-static fields, and
 * getInstanceOffset asks the defining class to lay out its fields when the offset is still unset.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.Printing;

class StandaloneField extends StandaloneMember implements Field, AttributeReader {
    public StandaloneField(StandaloneMetaclass definer, String name, JavaType type, int flags)
    {
	super(definer, name, flags);
	this.type = type;
    }
    
    /**
     * The superclass constructor consumes the flags, name and descriptor. The definer then reads
     * the attributes that follow, passing this field as the attribute reader.
     */
    public StandaloneField(StandaloneMetaclass definer, DataInput stream)
	     throws MetaclassLoaderException, IOException {
	super(definer, stream);
	definer.readAttributes(this, stream);
    }

    private JavaType type = null;
    
    /**
     * A field built from a stream leaves type null until the first call, which parses the
     * descriptor in the context of the defining class.
     */
    public JavaType getType()
	     throws MetaclassLoaderException {
	if (type == null) {
	    resolve();
	}
	return type;
    }
    
    protected void resolve()
        throws MetaclassLoaderException {
	type = definer.world.parseType(descriptor, definer);
    }

    public String toString() {
	return new StringBuffer().append("field ").append(getName()).toString();
    }
    
    private static Hashtable attributeTable;
    
    /**
     * Only "ConstantValue" is registered, so any other attribute name yields null from the table.
     */
    public AttributeHandler attributeHandler(String name) {
	return (AttributeHandler)attributeTable.get(name);
    }
    
    private Object constantValue = null;
    
    private static final int NO_OFFSET = -1;
    
    void readConstantValue(DataInput stream, int length)
        throws MetaclassLoaderException, IOException {
	// The ConstantValue body is a single two-byte pool index, so any other length is a format
	// error.
	check(length == 2, "ConstantValue length must be 2");
	constantValue = definer.getConstantValue(stream.readUnsignedShort());
    }
    
    public boolean hasConstantValue() {
        return constantValue != null;
    }
    
    public Object getConstantValue() { return constantValue;  }
    
    private int instanceOffset = NO_OFFSET;
    
    static {
	attributeTable = new Hashtable();
	attributeTable.put(
	   "ConstantValue",
	    new AttributeHandler() {
		    public void read(StandaloneMetaclass definer, Object object, DataInput stream, int length)
		         throws IOException, MetaclassLoaderException {
			((StandaloneField)object).readConstantValue(stream, length);
		    }
	        });
    }

    public void setInstanceOffset(int offset) {
        // Setting the same offset again is allowed, so repeated layouts agree; setting a different
        // one is an internal error.
        if (instanceOffset != NO_OFFSET) {
            if (instanceOffset == offset) return;
            throw new InternalCompilerError(
                new StringBuffer()
                .append("offset already set for ").append(this)
                .toString());
        }
        if (isStatic()) {
            throw new InternalCompilerError(
                "can not set offsets for static fields");
        }
        // Negative values are rejected, which also stops NO_OFFSET (-1) from being stored as if it
        // were a real offset.
        if (offset < 0) {
            throw new InternalCompilerError(
                new StringBuffer().append(offset).append(": invalid field offset").toString());
        }
        instanceOffset = offset;
    }
    
    public int getInstanceOffset() throws MetaclassLoaderException {
        if (instanceOffset == NO_OFFSET) {
            if (isStatic()) {
                throw new InternalCompilerError(
                    "offsets not available for static fields");
            }
            // Layout is expected to call setInstanceOffset on this field. If it did not, the
            // offset is still missing, and that is reported as an error.
            definer.layoutFields();
            if (instanceOffset == NO_OFFSET) {
                throw new InternalCompilerError(
                    new StringBuffer()
                    .append("offset for ").append(this).append(" not set by layout policy")
                    .toString());
            }
        }
        return instanceOffset;
    }

    public void printTo(PrintStream out) { Printing.printField(out, this, 0); }
}
