/*
 * Encodes every two-operand conditional branch as one class selected by an int kind. The kind
 * drives the operator text printed between the sources, the emitter calls for the true and false
 * jumps, and the type check in verify. The flowgraph reads and rewrites the two sources by index
 * through getSource and setSource. Code generation calls emitTrueJump or emitFalseJump with a
 * target node whose label comes from the emitter.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * A conditional branch on two values.  The kinds differ only in the type
 * checked and the emitter calls made.  For float and double the false jump is
 * the NaN-correct complement ("unless").
 */
public class IfCompare extends IfThenElse {
    /**
     * Kinds are grouped by operand type in rising order: int, long, float, double, then
     * references. verify tests ranges with <= and OPERATORS is indexed by kind, so renumbering or
     * inserting a constant must keep both in step.
     */
    public static final int INT_EQUAL = 0;
    public static final int INT_LESS_THAN = 1;
    public static final int INT_LESS_THAN_OR_EQUAL = 2;
    public static final int LONG_EQUAL = 3;
    public static final int LONG_LESS_THAN = 4;
    public static final int LONG_LESS_THAN_OR_EQUAL = 5;
    public static final int FLOAT_EQUAL = 6;
    public static final int FLOAT_LESS_THAN = 7;
    public static final int FLOAT_LESS_THAN_OR_EQUAL = 8;
    public static final int FLOAT_GREATER_THAN = 9;
    public static final int FLOAT_GREATER_THAN_OR_EQUAL = 10;
    public static final int DOUBLE_EQUAL = 11;
    public static final int DOUBLE_LESS_THAN = 12;
    public static final int DOUBLE_LESS_THAN_OR_EQUAL = 13;
    public static final int DOUBLE_GREATER_THAN = 14;
    public static final int DOUBLE_GREATER_THAN_OR_EQUAL = 15;
    public static final int REF_EQUAL = 16;
    public static final int INT_IN_BOUNDS = 17;
    public static final int INSTANCE_OF = 18;

    /**
     * Holds one entry per kind, at the kind's number. For example, kind 4 (LONG_LESS_THAN) prints
     * as " <L ", and REF_EQUAL reuses the int text " == ".
     */
    private static final String[] OPERATORS = {
        " == ", " < ", " <= ", " ==L ", " <L ", " <=L ",
        " ==F ", " <F ", " <=F ", " >F ", " >=F ",
        " ==D ", " <D ", " <=D ", " >D ", " >=D ",
        " == ", " in bounds ", " instanceof "
    };

    protected Value value1, value2;
    /**
     * Fixed at construction and selects every behaviour below. The valid kinds are 0 to 18.
     */
    private final int kind;

    public IfCompare(int kind, Value value1, Value value2, Node thenNode, Node elseNode) {
        super(thenNode, elseNode);
        this.kind = kind;
        this.value1 = value1;
        this.value2 = value2;
    }

    public boolean isSideEffectFree() { return true; }

    /**
     * Both this and isSideEffectFree return true, because a comparison only reads its two sources.
     */
    public boolean isPure() { return true; }

    public int getSourceCount() { return 2; }

    public Value getSource(int n) {
        CompilerObject.assert_(n == 0 || n == 1);
        return n == 0 ? value1 : value2;
    }

    protected void setSource(int n, Value v) {
        CompilerObject.assert_(n == 0 || n == 1);
        if (n == 0)
            value1 = v;
        else
            value2 = v;
    }

    protected void printCondition(PrintWriter stream) {
        // Prints value1, the kind's operator text, then value2. For example, FLOAT_LESS_THAN gives
        // a <F b.
        stream.print(value1 + OPERATORS[kind] + value2);
    }

    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        emitJump((JavaOpEmitter) emitter, true, dest.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        emitJump((JavaOpEmitter) emitter, false, dest.getLabel(emitter));
    }

    /**
     * A true jump is taken when the comparison holds, and a false jump uses the opposite test. For
     * int, long, reference, bounds and instanceof kinds the opposite is the plain negated compare,
     * as less than becomes greater than or equal. Float and double need the unless calls, because
     * with NaN both a < b and a >= b are false. For a = NaN and b = 1.0, a false jump emitted as
     * >= would not jump.
     */
    private void emitJump(JavaOpEmitter e, boolean when, Label label) {
        // Locations are read at each emit, so sources replaced through setSource are the ones
        // used.
        Location a = value1.getLocation(), b = value2.getLocation();
        switch (kind) {
        case INT_EQUAL: if (when) e.ifIntEqualJump(a, b, label); else e.ifIntNotEqualJump(a, b, label); break;
        case INT_LESS_THAN: if (when) e.ifIntLessThanJump(a, b, label); else e.ifIntGreaterThanOrEqualJump(a, b, label); break;
        case INT_LESS_THAN_OR_EQUAL: if (when) e.ifIntLessThanOrEqualJump(a, b, label); else e.ifIntGreaterThanJump(a, b, label); break;
        case LONG_EQUAL: if (when) e.ifLongEqualJump(a, b, label); else e.ifLongNotEqualJump(a, b, label); break;
        case LONG_LESS_THAN: if (when) e.ifLongLessThanJump(a, b, label); else e.ifLongGreaterThanOrEqualJump(a, b, label); break;
        case LONG_LESS_THAN_OR_EQUAL: if (when) e.ifLongLessThanOrEqualJump(a, b, label); else e.ifLongGreaterThanJump(a, b, label); break;
        case FLOAT_EQUAL: if (when) e.ifFloatEqualJump(a, b, label); else e.unlessFloatEqualJump(a, b, label); break;
        case FLOAT_LESS_THAN: if (when) e.ifFloatLessThanJump(a, b, label); else e.unlessFloatLessThanJump(a, b, label); break;
        case FLOAT_LESS_THAN_OR_EQUAL: if (when) e.ifFloatLessThanOrEqualJump(a, b, label); else e.unlessFloatLessThanOrEqualJump(a, b, label); break;
        case FLOAT_GREATER_THAN: if (when) e.ifFloatGreaterThanJump(a, b, label); else e.unlessFloatGreaterThanJump(a, b, label); break;
        case FLOAT_GREATER_THAN_OR_EQUAL: if (when) e.ifFloatGreaterThanOrEqualJump(a, b, label); else e.unlessFloatGreaterThanOrEqualJump(a, b, label); break;
        case DOUBLE_EQUAL: if (when) e.ifDoubleEqualJump(a, b, label); else e.unlessDoubleEqualJump(a, b, label); break;
        case DOUBLE_LESS_THAN: if (when) e.ifDoubleLessThanJump(a, b, label); else e.unlessDoubleLessThanJump(a, b, label); break;
        case DOUBLE_LESS_THAN_OR_EQUAL: if (when) e.ifDoubleLessThanOrEqualJump(a, b, label); else e.unlessDoubleLessThanOrEqualJump(a, b, label); break;
        case DOUBLE_GREATER_THAN: if (when) e.ifDoubleGreaterThanJump(a, b, label); else e.unlessDoubleGreaterThanJump(a, b, label); break;
        case DOUBLE_GREATER_THAN_OR_EQUAL: if (when) e.ifDoubleGreaterThanOrEqualJump(a, b, label); else e.unlessDoubleGreaterThanOrEqualJump(a, b, label); break;
        case REF_EQUAL: if (when) e.ifRefEqualJump(a, b, label); else e.ifRefNotEqualJump(a, b, label); break;
        case INT_IN_BOUNDS: if (when) e.ifIntInBoundsJump(a, b, label); else e.ifIntNotInBoundsJump(a, b, label); break;
        // The default case serves INSTANCE_OF, the last kind.
        default: if (when) e.ifInstanceOfDynamicJump(a, b, label); else e.ifNotInstanceOfDynamicJump(a, b, label); break;
        }
    }

    /**
     * Both sources must have the type the kind compares.
     */
    public void verify() throws VerificationException {
        Type t1 = value1.getType(), t2 = value2.getType();
        boolean ok;
        // These range tests depend on the constant order. INT_IN_BOUNDS (17) lies past the double
        // range, so it is matched here first. For example, kind 9 fails <= 2 and == 17, fails <=
        // 5, then passes <= 10, so both sources must be float. REF_EQUAL and INSTANCE_OF fall
        // through to the last branch and need references.
        if (kind <= INT_LESS_THAN_OR_EQUAL || kind == INT_IN_BOUNDS)
            ok = JavaType.isInt(t1) && JavaType.isInt(t2);
        else if (kind <= LONG_LESS_THAN_OR_EQUAL)
            ok = JavaType.isLong(t1) && JavaType.isLong(t2);
        else if (kind <= FLOAT_GREATER_THAN_OR_EQUAL)
            ok = JavaType.isFloat(t1) && JavaType.isFloat(t2);
        else if (kind <= DOUBLE_GREATER_THAN_OR_EQUAL)
            ok = JavaType.isDouble(t1) && JavaType.isDouble(t2);
        else
            ok = JavaType.isReference(t1) && JavaType.isReference(t2);
        if (!ok)
            throw new VerificationException(this, "types are " + t1 + " and " + t2);
    }
}
