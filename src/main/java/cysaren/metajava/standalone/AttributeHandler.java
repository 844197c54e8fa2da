package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.MetaclassLoaderException;

/**
 * Reads the body of one kind of attribute into the object that has it.
 */
interface AttributeHandler {

    /**
     * Reads exactly length bytes of attribute body from in; names in it are looked up in
     * definer's constant pool.
     */
    void read(StandaloneMetaclass definer, Object object, DataInput in, int length)
            throws IOException, MetaclassLoaderException;
}
