package cysaren.javaops;

import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * The int sum of two values.
 */
public class AddInt extends ArithmeticOp {
    public AddInt(Variable dest, Value source1, Value source2) {
        super(96, dest, source1, source2);
    }
}
