package cysaren.machinecode.alpha;

import cysaren.machinecode.Register;

/**
 * An Alpha floating-point register, $f0 to $f31. It holds a 64-bit value, like an integer
 * register, and is kept apart from them by its class.
 */
public class AlphaFPRegister extends Register
{
    public AlphaFPRegister(int number)
    {
        super("$f" + number, number, 2);
    }
}
