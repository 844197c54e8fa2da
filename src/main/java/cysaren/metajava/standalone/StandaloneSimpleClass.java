/*
 * Models a non-interface class read from a class file. It is the root class exactly when it has no
 * superclass, which readClassfileTail permits only for java.lang.Object. Its supertype test
 * accepts any reference type when it is the root, and otherwise climbs the candidate's superclass
 * chain looking for this class.
 */
package cysaren.metajava.standalone;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.ReferenceType;

class StandaloneSimpleClass extends StandaloneMetaclass {
    StandaloneSimpleClass(StandaloneWorld world, ConstantPool pool, int flags) {
        super(world, pool, flags);
    }
    
    public boolean isInterface() { return false; }
    
    public boolean isJavaLangObject() {
        return superclass == null;
    }
    
    public boolean isSupertype(Type sub) {
        if (super.isSupertype(sub))
            return true;
        else if (isJavaLangObject())
            return sub instanceof ReferenceType;
        else if (sub instanceof Metaclass) {
            Metaclass c = (Metaclass)sub; 
            // Starts from sub itself, so a class counts as its own supertype; a loader failure
            // while climbing becomes an internal compiler error.
            do {
                if (c == this)
                    return true;
                try {
                    c = c.getSuperclass();
                } catch (MetaclassLoaderException e) {
                    throw new InternalCompilerError
                        ("superclass(" + c + "): " + e);
                }
            } while (c != null);
            return false;
        } else
            return false;
    }
}
