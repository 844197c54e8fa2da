package cysaren.machinecode;

import cysaren.compiler.Location;

/**
 * A machine register. Each register is a single instance, compared by identity, and carries its
 * hardware number for the encoders and disassemblers.
 */
public class Register extends Location
{
    private String name;
    private int number;
    private boolean allocated;

    /**
     * The pointer-sized word at offset 0 of the address held in this register: the body of a
     * handle, for example.
     */
    public RegisterOffset unhandRef;

    /**
     * allocSize is the width of a pointer in words (1 for 4 bytes, 2 for 8), so unhandRef has the
     * size of a pointer.
     */
    public Register(String name, int number, int allocSize)
    {
        super(name, number, allocSize);
        this.name = name;
        this.number = number;
        this.unhandRef = new RegisterOffset(0, this, allocSize);
    }

    /**
     * The hardware number of the register.
     */
    public final int getNumber()
    {
        return number;
    }

    public void setAllocated(boolean allocated)
    {
        this.allocated = allocated;
    }

    public boolean isAllocated()
    {
        return allocated;
    }

    public String toString()
    {
        return name;
    }
}
