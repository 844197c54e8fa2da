/*
 * Represents a memory operand at a byte offset from a base register, printed as
 * *(base+offset):size.
 */
package cysaren.machinecode;

import cysaren.compiler.Location;

public class RegisterOffset extends Location
{
    public int byteOffset;
    RegisterOffset secondHalf;
    public Register baseRegister;

    public RegisterOffset(int byteOffset, Register baseRegister, int allocSize)
    {
        super("", 0, allocSize);
        this.byteOffset = byteOffset;
        this.baseRegister = baseRegister;
    }
    
    /**
     * For a size-2 value this lazily builds and caches a size-1 operand 4 bytes further on; for
     * other sizes it returns the field unchanged.
     */
    public RegisterOffset getSecondHalf()
    {
        if ((getAllocSize() == 2) && (secondHalf == null))
            secondHalf = new RegisterOffset(byteOffset + 4,
                                            baseRegister, 1);
        return secondHalf;
    }
    
    public String toString()
    {
        // Negative offsets already carry their minus sign, so -8 prints as -8 and 8 prints as +8.
        String offset = (byteOffset >= 0) ? "+" + byteOffset :
                                            String.valueOf(byteOffset);
        return "*(" + baseRegister + offset + "):" + getAllocSize();
    }
}
