package cysaren.metajava;

import cysaren.compiler.Type;

/**
 * A method, constructor or static initializer of a class.
 */
public interface Method extends Member {

    /**
     * The method descriptor, for example "(ILjava/lang/String;)V".
     */
    String getSignature() throws MetaclassLoaderException;

    JavaType getReturnType() throws MetaclassLoaderException;

    /**
     * The declared parameter types; "this" is not among them.
     */
    JavaType[] getParameterTypes() throws MetaclassLoaderException;

    /**
     * The union of the declared exception classes, or null when none are declared.
     */
    Type getExceptionType() throws MetaclassLoaderException;

    /**
     * The bytecode of the method, or null for native and abstract methods.
     */
    Code getCode();

    boolean isConstructor();

    boolean isStaticInitializer();

    /**
     * The slot of a virtual method in its class's method table. Static and private methods and
     * constructors have none.
     */
    int getMethodTableIndex();

    /**
     * The index of the method among its class's method entries, where the world has one.
     */
    int getMethodEntryIndex();
}
