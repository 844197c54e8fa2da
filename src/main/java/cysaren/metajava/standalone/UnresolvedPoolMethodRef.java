/*
 * Resolves a method reference from the pool to the Method it names on the first getMethod call. It
 * matches name and descriptor against the methods of the referenced class, its supertypes and
 * finally the world's Object class. A success is cached; a failure throws and caches nothing.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * A method named by class and NameAndType. The method is looked up on first use and kept.
 */
class UnresolvedPoolMethodRef extends UnresolvedPoolMemberRef {
    private Method resolved = null;

    UnresolvedPoolMethodRef(int classIndex, int natIndex) {
        super("method", classIndex, natIndex);
    }

    int getTag() { return CONSTANT_Methodref; }

    /**
     * The method is looked for in the named class, its superclasses, then its interfaces; for an
     * interface or an array class, java.lang.Object comes last.
     */
    Method getMethod(ConstantPool pool) throws MetaclassLoaderException {
        if (resolved == null) {
            ReferenceType c = pool.getMetaclass(classIndex);
            ConstantPoolNameAndType nat = pool.getNameAndType(natIndex);
            String name = nat.getName(pool);
            String descriptor = nat.getDescriptor(pool);
            Metaclass object = pool.getOwner().getWorld().getObjectClass();
            // An array class is not a Metaclass, so it has no supertypes here and only Object is
            // searched.
            Metaclass[] supers = c instanceof Metaclass
                ? ((Metaclass)c).getAllSuperclasses() : new Metaclass[0];
            // The index runs one past the end, and at i == supers.length Object is searched; for a
            // call to clone on an array, supers is empty, so i = 0 already picks Object.
            for (int i = 0; i <= supers.length && resolved == null; i++) {
                Metaclass s = i < supers.length ? supers[i] : object;
                for (Enumeration e = s.enumerateMethods(); e.hasMoreElements(); ) {
                    Method method = (Method)e.nextElement();
                    // Descriptors are compared as whole strings, so parameter and return types
                    // must match exactly.
                    if (method.getName().equals(name)
                            && method.getSignature().equals(descriptor)) {
                        resolved = method;
                        break;
                    }
                }
            }
            if (resolved == null)
                throw new MetaclassLoaderException
                    ("can't find method: " + c + "." + name + descriptor);
        }
        return resolved;
    }

    static ConstantPoolItem read(DataInput stream) throws IOException {
        int classIndex = stream.readUnsignedShort();
        return new UnresolvedPoolMethodRef(classIndex, stream.readUnsignedShort());
    }
}
