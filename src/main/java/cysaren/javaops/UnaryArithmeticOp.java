/*
 * One op class covers every one-operand numeric bytecode, keyed by its opcode. sourceTypeIndex and
 * resultTypeIndex derive type indexes by arithmetic on the opcode. computeType and verify turn
 * those indexes into types through ArithmeticOp.typeFor, and emit maps each opcode to one
 * JavaOpEmitter call. Value numbering treats two such ops as the same only when their opcodes
 * match.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Op;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * A one-operand arithmetic op: a negation (ineg 116 .. dneg 119) or a
 * conversion (i2l 133 .. i2s 147).  The kind is the opcode of the bytecode.
 */
public class UnaryArithmeticOp extends UnaryOp {
    private final int opcode;

    public UnaryArithmeticOp(int opcode, Variable dest, Value source) {
        super(dest, source);
        this.opcode = opcode;
    }

    /**
     * Indexed by opcode - 133, so i2l (133) is entry 0 and i2s (147) is entry 14.
     */
    private static final String[] CONVERSIONS = {
        "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i", "d2l", "d2f", "i2b", "i2c", "i2s"
    };

    public String getName() {
        // Every negation prints as "-"; each conversion prints its mnemonic.
        return opcode < 120 ? "-" : CONVERSIONS[opcode - 133];
    }

    /**
     * Operand and result types, as 0 int, 1 long, 2 float, 3 double.
     */
    private int sourceTypeIndex() {
        // Negations map directly: ineg 116 gives 0 and dneg 119 gives 3.
        if (opcode < 120)
            return opcode - 116;
        // Opcodes 133..144 come in groups of three per source type, so (opcode - 133) / 3 gives
        // the source; for example, f2l 140 gives 7 / 3 = 2, float. Opcodes 145 and up are i2b, i2c
        // and i2s, which read an int.
        return opcode >= 145 ? 0 : (opcode - 133) / 3;
    }

    private int resultTypeIndex() {
        // Negations and the narrowing int conversions keep their operand's type index, so the
        // result of i2b is an int.
        if (opcode < 120 || opcode >= 145)
            return sourceTypeIndex();
        // For f2l 140, to = 7 % 3 = 1, which is below source 2, so the result is 1, long. For f2d
        // 141, to = 2, which is not below 2, so the result is 3, double.
        int to = (opcode - 133) % 3;
        // The three targets of each source skip the source's own type.
        return to >= sourceTypeIndex() ? to + 1 : to;
    }

    protected PotentialType computeType() {
        return ArithmeticOp.typeFor(JavaFlowgraph.getWorld(this), resultTypeIndex());
    }

    public void verify() throws VerificationException {
        Type t = ArithmeticOp.typeFor(JavaFlowgraph.getWorld(this), sourceTypeIndex());
        // The expected operand type must be a supertype of the source's computed type; otherwise
        // verification fails and names the actual type.
        if (!t.isSupertype(source.getType()))
            throw new VerificationException(this, "type is " + source.getType());
    }

    protected int valueHash(ValuePartition partition) {
        return ValuePartition.combineHash(super.valueHash(partition), opcode);
    }

    protected boolean structurallyEqual(Op op) {
        return opcode == ((UnaryArithmeticOp) op).opcode;
    }

    public void printExpression(PrintWriter stream) {
        // A conversion gets a space before its operand, as in "i2l x", while a negation prints as
        // "-x".
        stream.print(getName() + (opcode < 120 ? "" : " ") + source);
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        JavaOpEmitter e = (JavaOpEmitter) emitter;
        Location d = dest.getLocation(), s = source.getLocation();
        switch (opcode) {
        case 116: e.negInt(d, s); break;
        case 117: e.negLong(d, s); break;
        case 118: e.negFloat(d, s); break;
        case 119: e.negDouble(d, s); break;
        case 133: e.convertIntToLong(d, s); break;
        case 134: e.convertIntToFloat(d, s); break;
        case 135: e.convertIntToDouble(d, s); break;
        case 136: e.convertLongToInt(d, s); break;
        case 137: e.convertLongToFloat(d, s); break;
        case 138: e.convertLongToDouble(d, s); break;
        case 139: e.convertFloatToInt(d, s); break;
        case 140: e.convertFloatToLong(d, s); break;
        case 141: e.convertFloatToDouble(d, s); break;
        case 142: e.convertDoubleToInt(d, s); break;
        case 143: e.convertDoubleToLong(d, s); break;
        case 144: e.convertDoubleToFloat(d, s); break;
        case 145: e.convertIntToByte(d, s); break;
        case 146: e.convertIntToChar(d, s); break;
        // Handles 147, i2s, and also any opcode not listed above.
        default: e.convertIntToShort(d, s); break;
        }
    }
}
