package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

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
final class ConstantPool {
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

    private static MetaclassFormatException wrongTag(int index, int tag) {
        return new MetaclassFormatException
            ("constant pool entry " + index + " is not of tag " + tag);
    }

    int getInteger(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolInteger))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Integer);
        return ((ConstantPoolInteger)item).getValue();
    }

    long getLong(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolLong))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Long);
        return ((ConstantPoolLong)item).getValue();
    }

    float getFloat(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolFloat))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Float);
        return ((ConstantPoolFloat)item).getValue();
    }

    double getDouble(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolDouble))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Double);
        return ((ConstantPoolDouble)item).getValue();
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
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolUtf8))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Utf8);
        return ((ConstantPoolUtf8)item).getValue();
    }

    ConstantPoolNameAndType getNameAndType(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof ConstantPoolNameAndType))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_NameAndType);
        return (ConstantPoolNameAndType)item;
    }

    private UnresolvedPoolClass getClassItem(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof UnresolvedPoolClass))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Class);
        return (UnresolvedPoolClass)item;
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
        ConstantPoolItem item = get(index);
        if (! (item instanceof UnresolvedPoolFieldRef))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Fieldref);
        return ((UnresolvedPoolFieldRef)item).getField(this);
    }

    /**
     * A Methodref or InterfaceMethodref entry.
     */
    Method getMethod(int index) throws MetaclassLoaderException {
        ConstantPoolItem item = get(index);
        if (! (item instanceof UnresolvedPoolMethodRef))
            throw wrongTag(index, ConstantPoolItem.CONSTANT_Methodref);
        return ((UnresolvedPoolMethodRef)item).getMethod(this);
    }

    String toString(int index) {
        if (index <= 0 || index >= items.length || items[index] == null)
            return "<bad constant pool index " + index + ">";
        return items[index].toString(this);
    }
}
