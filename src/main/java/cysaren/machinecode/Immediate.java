/*
 * Holds a 32-bit constant operand as a Location that reports itself immediate and prints as #
 * followed by the value.
 */
package cysaren.machinecode;

import cysaren.compiler.Location;

public class Immediate extends Location
{
    private int value;
    
    public Immediate(int value)
    {
        super("", 0, 1);
        this.value = value;
    }
    
    public int getValue()
    {
        return value;
    }

    public String toString()
    {
        return "#" + value;
    }

    public boolean isImmediate()
    {
        return true;
    }
}
