/*
 * Holds a 64-bit constant operand as a Location, passing 2 where Immediate passes 1, printed with
 * an L suffix and splittable into 32-bit halves.
 */
package cysaren.machinecode;

import cysaren.compiler.Location;

public class ImmediateLong extends Location
{
    private long value;
    
    public ImmediateLong(long value)
    {
        super("", 0, 2);
        this.value = value;
    }
    
    public long getValue()
    {
        return value;
    }

    public String toString()
    {
        return "#" + value + "L";
    }

    /**
     * The arithmetic shift keeps the sign: 0x100000002L gives high 1 and low 2, and -1L gives -1
     * for both.
     */
    public int getValueHi()
    {
        return (int)(value >> 32);
    }

    public int getValueLo()
    {
        return (int)value;
    }

    public boolean isImmediate()
    {
        return true;
    }
}
