/*
 * Turns 32-bit Alpha instruction words into Instruction objects whose text is the assembly form.
 * AlphaDisassemble splits the word into opcode and register fields, then chooses a format by
 * opcode: PAL call, memory, integer operate, IEEE and other floating operate, miscellaneous, jump
 * and branch. It looks up mnemonics in tables that the static blocks fill. Memory and operate
 * forms become MutatorInstructions that carry the written and read locations. Branches become
 * BranchInstructions whose target comes from CodeStreamDumper.getPC(), so that PC must hold the
 * word's offset before each call. Other words become .long lines.
 */
package cysaren.tools;

import cysaren.compiler.Location;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.machinecode.alpha.AlphaConstants;

/**
 * Decodes machine instruction words for the listings of CodeStreamDumper.
 */
public class Disassembler implements AlphaConstants
{
    /**
     * Memory-format mnemonics indexed by the 6-bit opcode; a null entry means the opcode is not a
     * memory instruction, which is how AlphaDisassemble tests for this format.
     */
    private static final String[] MEMORY_NAMES = new String[0x40];
    /**
     * Only opcodes 0x30 to 0x3F are filled, the range the branch case of AlphaDisassemble handles.
     */
    private static final String[] BRANCH_NAMES = new String[0x40];

    static {
	MEMORY_NAMES[0x08] = "lda";    MEMORY_NAMES[0x09] = "ldah";
	MEMORY_NAMES[0x0A] = "ldbu";   MEMORY_NAMES[0x0B] = "ldq_u";
	MEMORY_NAMES[0x0C] = "ldwu";   MEMORY_NAMES[0x0D] = "stw";
	MEMORY_NAMES[0x0E] = "stb";    MEMORY_NAMES[0x0F] = "stq_u";
	MEMORY_NAMES[0x20] = "ldf";    MEMORY_NAMES[0x21] = "ldg";
	MEMORY_NAMES[0x22] = "lds";    MEMORY_NAMES[0x23] = "ldt";
	MEMORY_NAMES[0x24] = "stf";    MEMORY_NAMES[0x25] = "stg";
	MEMORY_NAMES[0x26] = "sts";    MEMORY_NAMES[0x27] = "stt";
	MEMORY_NAMES[0x28] = "ldl";    MEMORY_NAMES[0x29] = "ldq";
	MEMORY_NAMES[0x2A] = "ldl_l";  MEMORY_NAMES[0x2B] = "ldq_l";
	MEMORY_NAMES[0x2C] = "stl";    MEMORY_NAMES[0x2D] = "stq";
	MEMORY_NAMES[0x2E] = "stl_c";  MEMORY_NAMES[0x2F] = "stq_c";

	BRANCH_NAMES[0x30] = "br";     BRANCH_NAMES[0x31] = "fbeq";
	BRANCH_NAMES[0x32] = "fblt";   BRANCH_NAMES[0x33] = "fble";
	BRANCH_NAMES[0x34] = "bsr";    BRANCH_NAMES[0x35] = "fbne";
	BRANCH_NAMES[0x36] = "fbge";   BRANCH_NAMES[0x37] = "fbgt";
	BRANCH_NAMES[0x38] = "blbc";   BRANCH_NAMES[0x39] = "beq";
	BRANCH_NAMES[0x3A] = "blt";    BRANCH_NAMES[0x3B] = "ble";
	BRANCH_NAMES[0x3C] = "blbs";   BRANCH_NAMES[0x3D] = "bne";
	BRANCH_NAMES[0x3E] = "bge";    BRANCH_NAMES[0x3F] = "bgt";
    }

    /**
     * Integer operate functions (opcodes 0x10 to 0x13), indexed by opcode - 0x10, then function.
     */
    private static final String[][] OPERATE_NAMES = new String[4][0x80];

    static {
	// Functions are the 7-bit field from bits 5 to 11; unlisted ones stay null and decode as
	// .long.
	String[] a = OPERATE_NAMES[0];
	a[0x00] = "addl";   a[0x02] = "s4addl"; a[0x09] = "subl";   a[0x0B] = "s4subl";
	a[0x0F] = "cmpbge"; a[0x12] = "s8addl"; a[0x1B] = "s8subl"; a[0x1D] = "cmpult";
	a[0x20] = "addq";   a[0x22] = "s4addq"; a[0x29] = "subq";   a[0x2B] = "s4subq";
	a[0x2D] = "cmpeq";  a[0x32] = "s8addq"; a[0x3B] = "s8subq"; a[0x3D] = "cmpule";
	a[0x40] = "addl/v"; a[0x49] = "subl/v"; a[0x4D] = "cmplt";  a[0x60] = "addq/v";
	a[0x69] = "subq/v"; a[0x6D] = "cmple";
	String[] l = OPERATE_NAMES[1];
	l[0x00] = "and";    l[0x08] = "bic";    l[0x14] = "cmovlbs"; l[0x16] = "cmovlbc";
	l[0x20] = "bis";    l[0x24] = "cmoveq"; l[0x26] = "cmovne";  l[0x28] = "ornot";
	l[0x40] = "xor";    l[0x44] = "cmovlt"; l[0x46] = "cmovge";  l[0x48] = "eqv";
	l[0x61] = "amask";  l[0x64] = "cmovle"; l[0x66] = "cmovgt";  l[0x6C] = "implver";
	String[] s = OPERATE_NAMES[2];
	s[0x02] = "mskbl";  s[0x06] = "extbl";  s[0x0B] = "insbl";  s[0x12] = "mskwl";
	s[0x16] = "extwl";  s[0x1B] = "inswl";  s[0x22] = "mskll";  s[0x26] = "extll";
	s[0x2B] = "insll";  s[0x30] = "zap";    s[0x31] = "zapnot"; s[0x32] = "mskql";
	s[0x34] = "srl";    s[0x36] = "extql";  s[0x39] = "sll";    s[0x3B] = "insql";
	s[0x3C] = "sra";    s[0x52] = "mskwh";  s[0x57] = "inswh";  s[0x5A] = "extwh";
	s[0x62] = "msklh";  s[0x67] = "inslh";  s[0x6A] = "extlh";  s[0x72] = "mskqh";
	s[0x77] = "insqh";  s[0x7A] = "extqh";
	String[] m = OPERATE_NAMES[3];
	m[0x00] = "mull";   m[0x20] = "mulq";   m[0x30] = "umulh";  m[0x40] = "mull/v";
	m[0x60] = "mulq/v";
    }

    /**
     * IEEE operations (opcode 0x16) by the low six bits of the function; the higher bits give the
     * rounding and trap qualifiers.
     */
    private static final String[] IEEE_NAMES = new String[0x40];

    static {
	IEEE_NAMES[0x00] = "adds";   IEEE_NAMES[0x01] = "subs";
	IEEE_NAMES[0x02] = "muls";   IEEE_NAMES[0x03] = "divs";
	IEEE_NAMES[0x20] = "addt";   IEEE_NAMES[0x21] = "subt";
	IEEE_NAMES[0x22] = "mult";   IEEE_NAMES[0x23] = "divt";
	IEEE_NAMES[0x24] = "cmptun"; IEEE_NAMES[0x25] = "cmpteq";
	IEEE_NAMES[0x26] = "cmptlt"; IEEE_NAMES[0x27] = "cmptle";
	IEEE_NAMES[0x2C] = "cvtts";  IEEE_NAMES[0x2F] = "cvttq";
	IEEE_NAMES[0x3C] = "cvtqs";  IEEE_NAMES[0x3E] = "cvtqt";
    }

    /**
     * n comes from a 5-bit field, so it is 0 to 31.
     */
    private static Register reg(int n)
    {
	return INT_REGS[n];
    }

    private static Register fpreg(int n)
    {
	return FP_REGS[n];
    }

    /**
     * No zero padding, e.g. 128 gives 0x80.
     */
    private static String hex(int n)
    {
	return "0x" + Integer.toHexString(n);
    }

    /**
     * Decode one Alpha instruction word, at the offset CodeStreamDumper.getPC() gives. Words that
     * are no known instruction come back as ".long".
     */
    static Instruction AlphaDisassemble(int word)
    {
	// The unsigned shift keeps op in 0 to 63, so it is always a valid index into the 0x40-entry
	// tables.
	int op = word >>> 26;
	int ra = (word >> 21) & 31;
	int rb = (word >> 16) & 31;
	int rc = word & 31;
	// The short cast sign-extends the low 16 bits: low bits 0xfff8 give -8.
	int disp16 = (short) word;

	if (op == 0x00) {
	    int function = word & 0x3ffffff;
	    if (function == 0)
		return new Instruction("halt");
	    if (function == 0x80)
		return new Instruction("bpt");
	    return new Instruction("call_pal " + hex(function));
	}

	if (MEMORY_NAMES[op] != null) {
	    // Opcodes 0x20 to 0x27 move floating registers; the other memory opcodes move integer
	    // ones.
	    boolean fp = op >= 0x20 && op <= 0x27;
	    Register data = fp ? fpreg(ra) : reg(ra);
	    String text = MEMORY_NAMES[op] + " " + data + "," + disp16 + "(" + reg(rb) + ")";
	    // ldf, stf, lds, sts, ldl, stl, ldl_l and stl_c get size 1; every other memory opcode gets
	    // 2.
	    int size = (op == 0x22 || op == 0x26 || op == 0x28 || op == 0x2C || op == 0x2A
		|| op == 0x2E || op == 0x20 || op == 0x24) ? 1 : 2;
	    RegisterOffset address = new RegisterOffset(disp16, reg(rb), size);
	    // The written location goes first in each MutatorInstruction: for stores that is the
	    // memory address, for loads the register.
	    boolean store = op == 0x0D || op == 0x0E || op == 0x0F
		|| (op >= 0x24 && op <= 0x27) || op >= 0x2C;
	    // lda and ldah only compute an address into ra, so they read rb and touch no memory.
	    if (op == 0x08 || op == 0x09)
		return new MutatorInstruction(text, data, reg(rb));
	    if (store)
		return new MutatorInstruction(text, address, data);
	    return new MutatorInstruction(text, data, address);
	}

	if (op >= 0x10 && op <= 0x13) {
	    int function = (word >> 5) & 0x7f;
	    String name = OPERATE_NAMES[op - 0x10][function];
	    if (name == null)
		return unknown(word);
	    Location second;
	    String secondText;
	    // With bit 12 set, the second operand is an unsigned 8-bit literal from bits 13 to 20 in
	    // place of rb, so it is 0 to 255.
	    if ((word & (1 << 12)) != 0) {
		int literal = (word >> 13) & 0xff;
		second = new Immediate(literal);
		secondText = String.valueOf(literal);
	    } else {
		second = reg(rb);
		secondText = reg(rb).toString();
	    }
	    // rc is written; ra and the second operand are read.
	    return new MutatorInstruction(name + " " + reg(ra) + "," + secondText + "," + reg(rc),
		reg(rc), reg(ra), second);
	}

	if (op == 0x16) {
	    // In this 11-bit function the low six bits choose the operation and the higher bits the
	    // qualifier.
	    int function = (word >> 5) & 0x7ff;
	    String name = IEEE_NAMES[function & 0x3f];
	    if (name == null)
		return unknown(word);
	    // cvttq takes v trap letters where the others take u.
	    String qualifier = ieeeQualifier(function, name.equals("cvttq"));
	    if (qualifier == null)
		return unknown(word);
	    if (qualifier.length() > 0)
		name = name + "/" + qualifier;
	    // Names starting with cvt read only fb, so they are decoded as unary.
	    return fpOperate(name, ra, rb, rc, name.startsWith("cvt"));
	}

	if (op == 0x17) {
	    int function = (word >> 5) & 0x7ff;
	    // Converts are unary; copy-sign and conditional moves read both fa and fb.
	    switch (function) {
	    case 0x010: return fpOperate("cvtlq", ra, rb, rc, true);
	    case 0x020: return fpOperate("cpys", ra, rb, rc, false);
	    case 0x021: return fpOperate("cpysn", ra, rb, rc, false);
	    case 0x022: return fpOperate("cpyse", ra, rb, rc, false);
	    case 0x02A: return fpOperate("fcmoveq", ra, rb, rc, false);
	    case 0x02B: return fpOperate("fcmovne", ra, rb, rc, false);
	    case 0x02C: return fpOperate("fcmovlt", ra, rb, rc, false);
	    case 0x02D: return fpOperate("fcmovge", ra, rb, rc, false);
	    case 0x02E: return fpOperate("fcmovle", ra, rb, rc, false);
	    case 0x02F: return fpOperate("fcmovgt", ra, rb, rc, false);
	    case 0x030: return fpOperate("cvtql", ra, rb, rc, true);
	    default: return unknown(word);
	    }
	}

	if (op == 0x18) {
	    // The function sits in the low 16 bits; only rpcc names a register.
	    switch (word & 0xffff) {
	    case 0x0000: return new Instruction("trapb");
	    case 0x0400: return new Instruction("excb");
	    case 0x4000: return new Instruction("mb");
	    case 0x4400: return new Instruction("wmb");
	    case 0xC000: return new Instruction("rpcc " + reg(ra));
	    default: return unknown(word);
	    }
	}

	if (op == 0x1A) {
	    // Bits 14 and 15 pick the jump kind; the low 14 bits are the hint.
	    int kind = (word >> 14) & 3;
	    int hint = word & 0x3fff;
	    // Only this exact form prints as a bare ret; every other jump prints its kind, its
	    // registers and any nonzero hint.
	    if (kind == 2 && ra == 31 && rb == 26 && hint == 1)
		return new Instruction("ret");
	    String[] names = { "jmp", "jsr", "ret", "jsr_coroutine" };
	    return new Instruction(names[kind] + " " + reg(ra) + ",(" + reg(rb) + ")"
		+ (hint != 0 ? "," + hint : ""));
	}

	if (op >= 0x30) {
	    // Shifting left and then arithmetically right by 11 sign-extends the 21-bit displacement.
	    int displacement = (word << 11) >> 11;
	    boolean fp = op == 0x31 || op == 0x32 || op == 0x33 || (op >= 0x35 && op <= 0x37);
	    String register = fp ? fpreg(ra).toString() : reg(ra).toString();
	    // "br at,.+4" only reads the PC into at, for addressing constants.
	    if (op == 0x30 && displacement == 0 && ra != 31)
		return new Instruction("br " + register + ",.+4");
	    // For br with ra 31 the register is left out of the text.
	    String prefix = BRANCH_NAMES[op] + " " + (op == 0x30 && ra == 31 ? "" : register + ",");
	    // The displacement counts words from the next instruction: at PC 100 a displacement of -3
	    // gives 100 + 4 - 12 = 92.
	    return new BranchInstruction(prefix, CodeStreamDumper.getPC() + 4 + 4 * displacement);
	}

	// Opcodes that no case above covers, such as 0x01 to 0x07, end here.
	return unknown(word);
    }

    /**
     * The qualifier of an IEEE function: rounding (bits 6-7) and trap mode (bits 8-10); null if
     * the trap mode is not a valid one.
     */
    private static String ieeeQualifier(int function, boolean convertToInteger)
    {
	// Rounding value 2 adds no letter.
	String[] rounding = { "c", "m", "", "d" };
	String trap;
	// This is bits 8 to 10 of the function; trap modes other than 0, 1, 5 and 7 give null, and the
	// word decodes as .long.
	switch (function >> 8) {
	case 0: trap = ""; break;
	case 1: trap = convertToInteger ? "v" : "u"; break;
	case 5: trap = convertToInteger ? "sv" : "su"; break;
	case 7: trap = convertToInteger ? "svi" : "sui"; break;
	default: return null;
	}
	// E.g. function 0x5A0: trap 5 gives su, rounding 2 gives nothing and the low bits 0x20 name
	// addt, so the text is addt/su.
	return trap + rounding[(function >> 6) & 3];
    }

    private static Instruction fpOperate(String name, int fa, int fb, int fc, boolean unary)
    {
	// A unary operation ignores fa and prints only fb and fc.
	if (unary)
	    return new MutatorInstruction(name + " " + fpreg(fb) + "," + fpreg(fc),
		fpreg(fc), fpreg(fb));
	return new MutatorInstruction(name + " " + fpreg(fa) + "," + fpreg(fb) + "," + fpreg(fc),
	    fpreg(fc), fpreg(fa), fpreg(fb));
    }

    private static Instruction unknown(int word)
    {
	// toHexString drops leading zeros, so the loop pads to 8 digits: 0x1F gives .long 0x0000001f.
	String digits = Integer.toHexString(word);
	while (digits.length() < 8)
	    digits = "0" + digits;
	return new Instruction(".long 0x" + digits);
    }
}
