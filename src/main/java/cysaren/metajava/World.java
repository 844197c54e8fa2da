package cysaren.metajava;

import java.io.Reader;

import cysaren.compiler.Type;

/**
 * A universe of classes: where they are loaded from, and the types every compilation needs.
 * Types of one world are compared with ==, so each world holds one instance of each primitive
 * type; they are made before any subclass constructor runs.
 */
public abstract class World {

    public final PrimitiveType BOOLEAN = new PrimitiveType(this, 'Z', "boolean");
    public final PrimitiveType CHAR = new PrimitiveType(this, 'C', "char");
    public final PrimitiveType BYTE = new PrimitiveType(this, 'B', "byte");
    public final PrimitiveType SHORT = new PrimitiveType(this, 'S', "short");
    public final PrimitiveType INT = new PrimitiveType(this, 'I', "int");
    public final PrimitiveType LONG = new PrimitiveType(this, 'J', "long");
    public final PrimitiveType FLOAT = new PrimitiveType(this, 'F', "float");
    public final PrimitiveType DOUBLE = new PrimitiveType(this, 'D', "double");
    public final PrimitiveType VOID = new PrimitiveType(this, 'V', "void");

    private final NullType nullType = new NullType(this);

    /**
     * The type of the null reference in this world.
     */
    public NullType getNullType() {
        return nullType;
    }

    /**
     * Load a class by its dotted name, for example "java.lang.String".
     */
    public abstract Metaclass loadClass(String name) throws MetaclassLoaderException;

    // Classes the compiler needs; failing to load one is an internal error.

    public abstract Metaclass getObjectClass();

    public abstract Metaclass getThrowableClass();

    public abstract Metaclass getStringClass();

    public abstract Metaclass getClassClass();

    /**
     * The union of java.lang.Error and java.lang.RuntimeException.
     */
    public abstract Type getUncheckedExceptionType();

    /**
     * The array type for a newarray type code (4 boolean ... 11 long).
     */
    public abstract ArrayType getArrayTypeForPrimitive(int code)
            throws MetaclassFormatException;

    /**
     * Read one type descriptor; null at a closing ')' or at the end of input. Class names are
     * resolved from referrer.
     */
    public abstract JavaType readTypeDescriptor(Reader reader, Metaclass referrer)
            throws MetaclassLoaderException;

    /**
     * Read the parameter list of a method descriptor, including its parentheses.
     */
    public abstract JavaType[] readParameters(Reader reader, Metaclass referrer)
            throws MetaclassLoaderException;

    /**
     * The type named by a whole descriptor string, for example "[Ljava/lang/String;".
     */
    public abstract JavaType parseType(String descriptor, Metaclass referrer)
            throws MetaclassLoaderException;
}
