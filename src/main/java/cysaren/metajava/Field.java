package cysaren.metajava;

/**
 * A field of a class.
 */
public interface Field extends Member {

    /**
     * The type of the field's descriptor; primitive types are those of the field's world.
     */
    JavaType getType() throws MetaclassLoaderException;

    /**
     * Byte offset of an instance field within an object; static fields have none.
     */
    int getInstanceOffset() throws MetaclassLoaderException;

    /**
     * Whether a ConstantValue attribute gives the field's value.
     */
    boolean hasConstantValue();

    /**
     * An Integer, Long, Float, Double or String, or null without a constant value.
     */
    Object getConstantValue();
}
