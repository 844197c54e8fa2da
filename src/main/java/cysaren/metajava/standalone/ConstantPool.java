package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Constant;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * The constant pool of a class file. Valid indices run from 1 to getSize() - 1; a long or double
 * takes two, and the second is empty (tag 0). Classes and members it names are resolved on first
 * use, through the owner.
 */
final class ConstantPool implements Constant {
    private ConstantPoolItem[] items;
    private StandaloneMetaclass owner = null;

    private ConstantPool(ConstantPoolItem[] items) {
        this.items = items;
    }

    /**
     * Reads constant_pool_count and the entries that follow it.
     */
    static ConstantPool read(DataInput stream)
            throws MetaclassLoaderException, IOException {
        int count = stream.readUnsignedShort();
        if (count == 0)
            throw new MetaclassFormatException("constant pool count is 0");
        ConstantPoolItem[] items = new ConstantPoolItem[count];
        for (int i = 1; i < count; ) {
            ConstantPoolItem item = ConstantPoolItem.read(stream);
            items[i] = item;
            i += item.entryCount();
        }
        return new ConstantPool(items);
    }

    void setOwner(StandaloneMetaclass owner) {
        this.owner = owner;
    }

    StandaloneMetaclass getOwner() {
        return owner;
    }

    int getSize() {
        return items.length;
    }

    /**
     * 0 for the empty slot after a long or double.
     */
    int getTag(int index) {
        ConstantPoolItem item = items[index];
        return item == null ? 0 : item.getTag();
    }

    private ConstantPoolItem get(int index) throws MetaclassFormatException {
        if (index <= 0 || index >= items.length || items[index] == null)
            throw new MetaclassFormatException("bad constant pool index: " + index);
        return items[index];
    }

    /**
     * The entry at index, which must be of the given class; tag names the kind in the error.
     */
    private ConstantPoolItem get(int index, Class kind, int tag) throws MetaclassFormatException {
        ConstantPoolItem item = get(index);
        if (! kind.isInstance(item))
            throw new MetaclassFormatException
                ("constant pool entry " + index + " is not of tag " + tag);
        return item;
    }

    int getInteger(int index) throws MetaclassLoaderException {
        return ((ConstantPoolInteger)get(index, ConstantPoolInteger.class,
                                         CONSTANT_Integer)).getValue();
    }

    long getLong(int index) throws MetaclassLoaderException {
        return ((ConstantPoolLong)get(index, ConstantPoolLong.class, CONSTANT_Long)).getValue();
    }

    float getFloat(int index) throws MetaclassLoaderException {
        return ((ConstantPoolFloat)get(index, ConstantPoolFloat.class, CONSTANT_Float)).getValue();
    }

    double getDouble(int index) throws MetaclassLoaderException {
        return ((ConstantPoolDouble)get(index, ConstantPoolDouble.class,
                                        CONSTANT_Double)).getValue();
    }

    /**
     * The Integer, Float, Long, Double or String of a loadable entry.
     */
    Object getConstantValue(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolRuntimeItem))
            throw new MetaclassLoaderException
                ("no Java value for constant tag " + item.getTag());
        return ((ConstantPoolRuntimeItem)item).getConstantValue(this);
    }

    /**
     * The text of a Utf8 entry.
     */
    String getName(int index) throws MetaclassLoaderException {
        return ((ConstantPoolUtf8)get(index, ConstantPoolUtf8.class, CONSTANT_Utf8)).getValue();
    }

    ConstantPoolNameAndType getNameAndType(int index) throws MetaclassLoaderException {
        return (ConstantPoolNameAndType)get(index, ConstantPoolNameAndType.class,
                                            CONSTANT_NameAndType);
    }

    private UnresolvedPoolClass getClassItem(int index) throws MetaclassLoaderException {
        return (UnresolvedPoolClass)get(index, UnresolvedPoolClass.class, CONSTANT_Class);
    }

    /**
     * The dotted name of a Class entry.
     */
    String getClassname(int index) throws MetaclassLoaderException {
        return getClassItem(index).getClassname(this);
    }

    ReferenceType getMetaclass(int index) throws MetaclassLoaderException {
        return getClassItem(index).getMetaclass(this);
    }

    Field getField(int index) throws MetaclassLoaderException {
        return ((UnresolvedPoolFieldRef)get(index, UnresolvedPoolFieldRef.class,
                                            CONSTANT_Fieldref)).getField(this);
    }

    /**
     * A Methodref or InterfaceMethodref entry.
     */
    Method getMethod(int index) throws MetaclassLoaderException {
        return ((UnresolvedPoolMethodRef)get(index, UnresolvedPoolMethodRef.class,
                                             CONSTANT_Methodref)).getMethod(this);
    }

    String toString(int index) {
        if (index <= 0 || index >= items.length || items[index] == null)
            return "<bad constant pool index " + index + ">";
        return items[index].toString(this);
    }
}
