/*
 * Holds one opcode from which the operator symbol, the operand type, the result type and the
 * emitted code are all decoded, so two of these ops differ only by opcode and operands. Arithmetic
 * opcodes come in groups of four types and bitwise ones in int and long pairs, which lets
 * arithmetic on the opcode recover both operation and type. Verification checks the operands
 * against the decoded type before emission dispatches on the opcode.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.JavaType;
import cysaren.metajava.World;
import cysaren.ssakit.BinaryOp;
import cysaren.ssakit.Op;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * A two-operand arithmetic op.  The kind is the opcode of the bytecode
 * (iadd 96 .. drem 115, ishl 120 .. lxor 131), which gives the operation and
 * the operand type.  Division by zero is tested before the op, so it never
 * throws.
 */
public class ArithmeticOp extends BinaryOp {
    private final int opcode;

    public ArithmeticOp(int opcode, Variable dest, Value source1, Value source2) {
        super(dest, source1, source2);
        this.opcode = opcode;
    }

    /**
     * Operator symbols, one per group of four opcodes (int, long, float, double) starting at 96.
     */
    private static final String[] NAMES = { "+", "-", "*", "/", "%" };
    /**
     * Shift and bitwise symbols, one per pair of opcodes (int, long) starting at 120.
     */
    private static final String[] BIT_NAMES = { "<<", ">>", ">>>", "&", "|", "^" };

    public String getName() {
        // Values below 116 index NAMES by group of four, the rest index BIT_NAMES by pair: 97
        // gives (97 - 96) / 4 = 0, "+", and 122 gives (122 - 120) / 2 = 1, ">>".
        return opcode < 116 ? NAMES[(opcode - 96) / 4] : BIT_NAMES[(opcode - 120) / 2];
    }

    /**
     * 0 int, 1 long, 2 float, 3 double.
     */
    private int typeIndex() {
        // Same split as getName: 97 gives (97 - 96) % 4 = 1, long, and 122 gives (122 - 120) % 2 =
        // 0, int; bitwise opcodes only yield 0 or 1.
        return opcode < 116 ? (opcode - 96) % 4 : (opcode - 120) % 2;
    }

    /**
     * Index 3 and any value outside 0..2 give DOUBLE.
     */
    static Type typeFor(World world, int index) {
        switch (index) {
        case 0: return world.INT;
        case 1: return world.LONG;
        case 2: return world.FLOAT;
        default: return world.DOUBLE;
        }
    }

    protected PotentialType computeType() {
        return typeFor(JavaFlowgraph.getWorld(this), typeIndex());
    }

    /**
     * Both operands have the result's type, except shift counts, which are ints.
     */
    public void verify() throws VerificationException {
        Type t = typeFor(JavaFlowgraph.getWorld(this), typeIndex());
        Type t1 = source1.getType(), t2 = source2.getType();
        // Opcodes 120..125 are the shifts, whose count is an int even for long shifts: for 121 the
        // first operand must fit LONG and the second must be an int.
        boolean shift = opcode >= 120 && opcode <= 125;
        if (!t.isSupertype(t1) || !(shift ? JavaType.isInt(t2) : t.isSupertype(t2)))
            throw new VerificationException(this, "types are " + t1 + " and " + t2);
    }

    protected int valueHash(ValuePartition partition) {
        // Mixing in the opcode makes ops that differ only in opcode hash differently.
        return ValuePartition.combineHash(super.valueHash(partition), opcode);
    }

    protected boolean structurallyEqual(Op op) {
        // Compares only the opcode; an argument that is not an ArithmeticOp makes the cast throw.
        return opcode == ((ArithmeticOp) op).opcode;
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        JavaOpEmitter e = (JavaOpEmitter) emitter;
        Location d = dest.getLocation(), a = source1.getLocation(), b = source2.getLocation();
        switch (opcode) {
        case 96: e.addInt(d, a, b); break;
        case 97: e.addLong(d, a, b); break;
        case 98: e.addFloat(d, a, b); break;
        case 99: e.addDouble(d, a, b); break;
        case 100: e.subInt(d, a, b); break;
        case 101: e.subLong(d, a, b); break;
        case 102: e.subFloat(d, a, b); break;
        case 103: e.subDouble(d, a, b); break;
        case 104: e.mulInt(d, a, b); break;
        case 105: e.mulLong(d, a, b); break;
        case 106: e.mulFloat(d, a, b); break;
        case 107: e.mulDouble(d, a, b); break;
        case 108: e.divInt(d, a, b); break;
        case 109: e.divLong(d, a, b); break;
        case 110: e.divFloat(d, a, b); break;
        case 111: e.divDouble(d, a, b); break;
        case 112: e.remInt(d, a, b); break;
        case 113: e.remLong(d, a, b); break;
        case 114: e.remFloat(d, a, b); break;
        case 115: e.remDouble(d, a, b); break;
        case 120: e.shiftIntLeft(d, a, b); break;
        case 121: e.shiftLongLeft(d, a, b); break;
        case 122: e.shiftIntRight(d, a, b); break;
        case 123: e.shiftLongRight(d, a, b); break;
        case 124: e.shiftUnsignedIntRight(d, a, b); break;
        case 125: e.shiftUnsignedLongRight(d, a, b); break;
        case 126: e.andInt(d, a, b); break;
        case 127: e.andLong(d, a, b); break;
        case 128: e.orInt(d, a, b); break;
        case 129: e.orLong(d, a, b); break;
        case 130: e.xorInt(d, a, b); break;
        // Any opcode not matched above, 131 included, emits a long xor.
        default: e.xorLong(d, a, b); break;
        }
    }
}
