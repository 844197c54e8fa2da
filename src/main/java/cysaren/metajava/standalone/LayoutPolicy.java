package cysaren.metajava.standalone;

import cysaren.metajava.MetaclassLoaderException;

/**
 * How a standalone world lays out objects: it gives each instance field its offset and each class
 * its instance size.
 *
 * @see JDKLayoutPolicy
 */
public abstract class LayoutPolicy {

    /**
     * Sets the offset of every instance field of c and the size of its instances.
     */
    public abstract void layoutClass(StandaloneMetaclass c) throws MetaclassLoaderException;

    /**
     * What a policy keeps with a class it has laid out.
     */
    interface LayoutData {
    }
}
