/*
 * Represents a branch on one value tested against zero or null, with the kind constant choosing
 * the comparison. The kind indexes the printed suffix table, picks the emitter jump for both the
 * true edge and the negated false edge, and decides which type family verify demands. The kinds
 * are ordered as three int kinds, then three long kinds, then the reference kind, and verify
 * relies on that order through its range tests. Subclasses fix the kind in their constructors.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Node;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * A conditional branch that compares one value with zero (or null).  The
 * kinds differ only in the type checked and the emitter calls made.
 */
public class IfZero extends SingleValueIf {
    /**
     * These values double as indexes into CONDITIONS, so the order of the constants and of that
     * table's entries must agree.
     */
    public static final int INT_EQUAL = 0;
    public static final int INT_LESS_THAN = 1;
    public static final int INT_LESS_THAN_OR_EQUAL = 2;
    public static final int LONG_EQUAL = 3;
    public static final int LONG_LESS_THAN = 4;
    public static final int LONG_LESS_THAN_OR_EQUAL = 5;
    public static final int REF_EQUAL = 6;

    private static final String[] CONDITIONS = { " == 0", " < 0", " <= 0", " == 0L", " < 0L", " <= 0L", " == null" };

    private final int kind;

    public IfZero(int kind, Value value, Node thenNode, Node elseNode) {
        super(value, thenNode, elseNode);
        this.kind = kind;
    }

    public boolean isSideEffectFree() { return true; }

    public boolean isPure() { return true; }

    /**
     * Prints the value's string form followed by the suffix for the kind, so INT_LESS_THAN (1)
     * appends " < 0" and REF_EQUAL (6) appends " == null".
     */
    protected void printCondition(PrintWriter stream) {
        stream.print(value + CONDITIONS[kind]);
    }

    public void emitTrueJump(Emitter emitter, Node dest) throws CodeGenerationException {
        JavaOpEmitter e = (JavaOpEmitter) emitter;
        Location v = value.getLocation();
        switch (kind) {
        case INT_EQUAL: e.ifIntEqualZeroJump(v, dest.getLabel(e)); break;
        case INT_LESS_THAN: e.ifIntLessThanZeroJump(v, dest.getLabel(e)); break;
        case INT_LESS_THAN_OR_EQUAL: e.ifIntLessThanOrEqualZeroJump(v, dest.getLabel(e)); break;
        case LONG_EQUAL: e.ifLongEqualZeroJump(v, dest.getLabel(e)); break;
        case LONG_LESS_THAN: e.ifLongLessThanZeroJump(v, dest.getLabel(e)); break;
        case LONG_LESS_THAN_OR_EQUAL: e.ifLongLessThanOrEqualZeroJump(v, dest.getLabel(e)); break;
        // Of the defined kinds, REF_EQUAL is the one that reaches the default case.
        default: e.ifRefEqualNullJump(v, dest.getLabel(e)); break;
        }
    }

    /**
     * Emits the negated test, so that the jump is taken when the condition is false: INT_LESS_THAN
     * jumps when the value is >= 0, and INT_LESS_THAN_OR_EQUAL jumps when it is > 0.
     */
    public void emitFalseJump(Emitter emitter, Node dest) throws CodeGenerationException {
        JavaOpEmitter e = (JavaOpEmitter) emitter;
        Location v = value.getLocation();
        switch (kind) {
        case INT_EQUAL: e.ifIntNotEqualZeroJump(v, dest.getLabel(e)); break;
        case INT_LESS_THAN: e.ifIntGreaterThanOrEqualZeroJump(v, dest.getLabel(e)); break;
        case INT_LESS_THAN_OR_EQUAL: e.ifIntGreaterThanZeroJump(v, dest.getLabel(e)); break;
        case LONG_EQUAL: e.ifLongNotEqualZeroJump(v, dest.getLabel(e)); break;
        case LONG_LESS_THAN: e.ifLongGreaterThanOrEqualZeroJump(v, dest.getLabel(e)); break;
        case LONG_LESS_THAN_OR_EQUAL: e.ifLongGreaterThanZeroJump(v, dest.getLabel(e)); break;
        default: e.ifRefNotEqualNullJump(v, dest.getLabel(e)); break;
        }
    }

    public void verify() throws VerificationException {
        Type t = value.getType();
        boolean ok;
        // The range tests depend on the constant order: kinds 0 to 2 need an int, kinds 3 to 5
        // need a long and kind 6 needs a reference. For example, LONG_LESS_THAN (4) fails the
        // first test, passes the second and is checked with isLong.
        if (kind <= INT_LESS_THAN_OR_EQUAL)
            ok = JavaType.isInt(t);
        else if (kind <= LONG_LESS_THAN_OR_EQUAL)
            ok = JavaType.isLong(t);
        else
            ok = JavaType.isReference(t);
        if (!ok)
            throw new VerificationException(this, "type is " + t);
    }
}
