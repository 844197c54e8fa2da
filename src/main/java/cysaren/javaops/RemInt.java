package cysaren.javaops;

import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * The int remainder of two values.
 */
public class RemInt extends ArithmeticOp {
    public RemInt(Variable dest, Value source1, Value source2) {
        super(112, dest, source1, source2);
    }
}
