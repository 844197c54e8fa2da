package cysaren.javaops;

import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * The int quotient of two values.
 */
public class DivInt extends ArithmeticOp {
    public DivInt(Variable dest, Value source1, Value source2) {
        super(108, dest, source1, source2);
    }
}
