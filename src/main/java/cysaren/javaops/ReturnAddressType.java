package cysaren.javaops;

import cysaren.compiler.java.JavaMachine;

/**
 * Type of the return address that jsr pushes.
 *
 **/
public final class ReturnAddressType extends cysaren.compiler.Type {
    private ReturnAddressType() {
    }

    public String toString() {
	return "returnAddress";
    }

    public boolean isSupertype(cysaren.compiler.Type t) {
	return t instanceof ReturnAddressType;
    }

    /**
     * Return addresses are loaded as int constants, so they are stored as ints.
     */
    public cysaren.compiler.AllocationProxy getAllocationProxy(cysaren.compiler.TargetMachine target) {
	return ((JavaMachine) target).getIntAllocationProxy();
    }

    public static final ReturnAddressType TYPE = new ReturnAddressType();
}
