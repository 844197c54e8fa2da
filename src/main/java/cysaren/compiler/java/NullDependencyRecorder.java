/*
 * A single shared instance, RECORDER, whose three recording methods do nothing, so calls made
 * through it leave no record; the private constructor keeps it the only instance.
 */
package cysaren.compiler.java;

import cysaren.metajava.Metaclass;

/**
 * A DependencyRecorder that forgets everything.
 */
public final class
NullDependencyRecorder extends DependencyRecorder
{
    public static final NullDependencyRecorder RECORDER =
	new NullDependencyRecorder();

    private NullDependencyRecorder()
	{}

    public void
    useSignature(Metaclass c)
    {}

    public void
    useImplementation(Metaclass c)
    {}

    public void
    usePackageAccess(Metaclass implementation, Metaclass signature)
    {}
}
