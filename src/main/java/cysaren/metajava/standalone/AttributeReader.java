package cysaren.metajava.standalone;

/**
 * Something that has attributes in a class file: a class, field, method or Code attribute.
 */
interface AttributeReader {

    /**
     * The handler for attributes of this name, or null to skip them.
     */
    AttributeHandler attributeHandler(String name);
}
