package cysaren.machinecode;

import cysaren.compiler.CodeGenerationException;
import cysaren.metajava.Field;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Metaobject;

/**
 * Abstract superclass for emitters that work by bridging to another
 * emitter.  It is an optional superclass but facilitates the development of
 * machine-code emitters.
 */
public abstract class
BridgeEmitter {

    /**
     * Returns the Metaobject corresponding to an object, or null if there is
     * no Metaobject.
     */
    protected Metaobject maybeMetaobject(Object object) {
        // Any non-Metaobject, including null, gives null rather than an exception.
        if (object instanceof Metaobject) {
            return (Metaobject) object;
        }
        return null;
    }

    /**
     * Returns the offset to an instance field of this emitter's architecture
     * and implementation.  A thin wrapper around Field.getInstanceOffset, to
     * simplify exception handling.
     */
    protected final int getFieldOffset(Field field) throws CodeGenerationException {
        // MetaclassLoaderException is rewrapped, with its text in the message, so emitter code
        // handles only CodeGenerationException.
        try {
            return field.getInstanceOffset();
        } catch (MetaclassLoaderException e) {
            throw new CodeGenerationException(
                "getInstanceOffset failed: " + e
            );
        }
    }
}
