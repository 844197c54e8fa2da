package cysaren.compiler.java;

import cysaren.metajava.Metaclass;

/**
 * Told of each class the compiled code depends on, and how.
 */
public abstract class
DependencyRecorder
{
    /**
     * The code needs to know the signature (fields, methods) of c.
     */
    public abstract void
    useSignature(Metaclass c);

    /**
     * The code depends on the implementation of c, e.g. by inlining its methods.
     */
    public abstract void
    useImplementation(Metaclass c);

    /**
     * Code of implementation uses package-visible members of signature.
     */
    public abstract void
    usePackageAccess(Metaclass implementation, Metaclass signature);
}
