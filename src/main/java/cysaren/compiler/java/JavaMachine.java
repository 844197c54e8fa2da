package cysaren.compiler.java;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Frame;
import cysaren.compiler.TargetMachine;

/**
 * A target machine that runs Java: how it represents objects, and the storage each kind of Java
 * value takes. One subclass per architecture; each needs a public no-argument constructor.
 */
public abstract class JavaMachine extends TargetMachine {

    protected JavaMachine() {
    }

    /**
     * The frame of a method with the given properties.
     */
    public abstract Frame newFrame(MethodProperties properties);

    /**
     * True if object references are handles, which must be dereferenced to reach the object.
     */
    public abstract boolean usesHandles();

    /**
     * True if the handle is still needed once dereferenced.
     */
    public abstract boolean retainHandles();

    /**
     * True if the machine's code may skip class initializations that the bytecode performs, in
     * which case static inlining is not safe.
     */
    public abstract boolean losesClassInitializations();

    public abstract AllocationProxy getRefAllocationProxy();

    public abstract AllocationProxy getIntAllocationProxy();

    public abstract AllocationProxy getLongAllocationProxy();

    public abstract AllocationProxy getFloatAllocationProxy();

    public abstract AllocationProxy getDoubleAllocationProxy();
}
