package cysaren.metajava.standalone;

import cysaren.metajava.MetaclassLoaderException;

/**
 * An entry that ldc or a ConstantValue attribute can load: an int, float, long, double or string.
 */
abstract class ConstantPoolRuntimeItem extends ConstantPoolItem {

    /**
     * The value as an Integer, Float, Long, Double or String.
     */
    abstract Object getConstantValue(ConstantPool pool) throws MetaclassLoaderException;
}
