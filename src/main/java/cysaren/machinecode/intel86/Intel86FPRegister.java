package cysaren.machinecode.intel86;

import cysaren.machinecode.Register;

/**
 * An x87 register slot given to a float or double local. The number is the slot index; the value
 * it holds is two words wide.
 */
public class Intel86FPRegister extends Register
{
    public Intel86FPRegister(String name, int slot)
    {
        super(name, slot, 2);
    }
}
