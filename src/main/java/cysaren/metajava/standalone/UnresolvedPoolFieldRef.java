/*
 * Resolves a field reference from the pool to the Field it names on the first getField call, by
 * searching the named class and its supertypes for a matching name and type. A success is cached
 * in resolved; a failure throws and caches nothing, so a later call searches again.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;

import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.ReferenceType;

/**
 * A field named by class and NameAndType. The field is looked up on first use and kept.
 */
class UnresolvedPoolFieldRef extends UnresolvedPoolMemberRef {
    private Field resolved = null;

    UnresolvedPoolFieldRef(int classIndex, int natIndex) {
        super("field", classIndex, natIndex);
    }

    int getTag() { return CONSTANT_Fieldref; }

    /**
     * The named class may inherit the field: it is looked for in the class, then in the
     * interfaces and superclasses it has.
     */
    Field getField(ConstantPool pool) throws MetaclassLoaderException {
        if (resolved == null) {
            ReferenceType c = pool.getMetaclass(classIndex);
            ConstantPoolNameAndType nat = pool.getNameAndType(natIndex);
            String name = nat.getName(pool);
            StandaloneMetaclass owner = pool.getOwner();
            // The descriptor is parsed against the owning class so that it can be compared with
            // each field's type below.
            JavaType type = owner.getWorld().parseType(nat.getDescriptor(pool), owner);
            // Only a Metaclass is searched for fields; any other ReferenceType, such as an array
            // class, is a format error.
            if (! (c instanceof Metaclass))
                throw new MetaclassFormatException("field reference to " + c);
            Metaclass[] supers = ((Metaclass)c).getAllSuperclasses();
            // The outer test on resolved ends the search once the inner break has found a match,
            // so the first match in getAllSuperclasses order wins.
            for (int i = 0; i < supers.length && resolved == null; i++)
                for (Enumeration e = supers[i].enumerateFields(); e.hasMoreElements(); ) {
                    Field field = (Field)e.nextElement();
                    if (field.getName().equals(name) && field.getType() == type) {
                        resolved = field;
                        break;
                    }
                }
            if (resolved == null)
                throw new MetaclassLoaderException
                    ("can't find field: " + c + "." + name + " " + type);
        }
        return resolved;
    }

    /**
     * The class index comes before the NameAndType index in the entry, so it is read into a local
     * first.
     */
    static ConstantPoolItem read(DataInput stream) throws IOException {
        int classIndex = stream.readUnsignedShort();
        return new UnresolvedPoolFieldRef(classIndex, stream.readUnsignedShort());
    }
}
