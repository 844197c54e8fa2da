package cysaren.machinecode.alpha;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Frame;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.JavaType;
import cysaren.util.IntVector;

/**
 * The code stream of one method compiled for the Alpha. It encodes the instructions BridgeAlpha
 * asks for, and emits the prologue, the returns and the shared exception exit.
 *
 * Constants in the table are addressed relative to the code: "br at,.+4" puts the address of the
 * next instruction in at, and that instruction reaches the constant with a 16-bit displacement
 * from at. As close() affixes each constant label 4 bytes into its entry, the displacement is
 * labelOffset - (reference + 4), the formula of branches without the scaling.
 *
 * Stack frame (sp-relative): ra at 0, jVarsBase at 8, the saved s registers from 16, the saved
 * f registers from 64, and the frame's slots from 128. Integer values in registers are kept
 * sign-extended to 64 bits.
 */
public class AlphaCodeStream extends CodeStream implements AlphaConstants
{
    // Memory-format opcodes.
    static final int LDA = 0x08, LDAH = 0x09, LDQ_U = 0x0B, STQ_U = 0x0F;
    static final int LDS = 0x22, LDT = 0x23, STS = 0x26, STT = 0x27;
    static final int LDL = 0x28, LDQ = 0x29, STL = 0x2C, STQ = 0x2D;
    // Operate-format opcodes.
    static final int INTA = 0x10, INTL = 0x11, INTS = 0x12;
    static final int FLTI = 0x16, FLTL = 0x17, MISC = 0x18, JSR = 0x1A;
    static final int BR = 0x30;

    /**
     * Bytes at the bottom of every frame for ra, jVarsBase and the callee-saved registers.
     */
    static final int SAVE_AREA = 128;

    /**
     * Offsets in the 80-byte JavaFrame that follows the locals in the jVarsBase area.
     */
    static final int JFRAME_OPTOP = 16;
    static final int JFRAME_PREV = 32;
    static final int JFRAME_METHOD = 40;
    static final int JFRAME_SIZE = 80;
    /**
     * Offset of the current JavaFrame in the execution environment.
     */
    static final int EE_FRAME = 8;

    /**
     * The shared exit for a pending exception: it returns 0 in v0. It is emitted by close().
     */
    public CodeLabel exitThrown;

    /**
     * The slot that holds the cycle count at the last start of the method timer.
     */
    public RegisterOffset methodTimeLocation;

    /**
     * The slots through which multiNewArray passes its dimensions.
     */
    public RegisterOffset[] multiTable;

    /**
     * When set, the prologue pushes no JavaFrame (the method calls no Java method), and one is
     * pushed only to build a known exception.
     */
    public boolean shrinkWrapJavaFrame;

    private AlphaFrame frame;
    private MethodProperties properties;
    private boolean countCycles;
    private boolean countMethods;
    private int nodeCount;
    private int opCount;

    private RegisterOffset methodTotalLocation;
    private RegisterOffset cycleStartLocation;
    private RegisterOffset[] cycleCounters;
    private int currentCounter = -1;

    /**
     * Positions of the "lda sp,..(sp)" words that close() fills in with the frame size.
     */
    private IntVector frameSizeWords = new IntVector();
    private Register[] savedRegisters;
    private AlphaFPRegister[] savedFPRegisters;

    public AlphaCodeStream(Frame frame, ProcessorInfo target, boolean isSynchronized,
                           int nodeCount, int opCount, boolean countCycles,
                           boolean countMethods)
      throws CodeGenerationException
    {
        // Pointers are 8 bytes.
        super(false, target);
        this.frame = (AlphaFrame) frame;
        this.properties = this.frame.getMethodProperties();
        this.isSynchronized = isSynchronized;
        this.nodeCount = nodeCount;
        this.opCount = opCount;
        this.countCycles = countCycles;
        this.countMethods = countMethods;
        this.shrinkWrapJavaFrame = properties.isLeafNode;

        exitThrown = allocateLabel("exitThrown", true);

        int dims = properties.maxMultiNewArrayDimensions;
        multiTable = new RegisterOffset[dims];
        for (int i = 0; i < dims; i++)
            multiTable[i] = this.frame.allocateStackEntry(2);

        if (countMethods) {
            methodTimeLocation = this.frame.allocateStackEntry(2);
            methodTotalLocation = this.frame.allocateStackEntry(2);
        }
        if (countCycles) {
            cycleStartLocation = this.frame.allocateStackEntry(2);
            cycleCounters = new RegisterOffset[opCount];
            for (int i = 0; i < opCount; i++)
                cycleCounters[i] = this.frame.allocateStackEntry(2);
        }
        genPrologue();
    }

    public MethodProperties getMethodProperties()
    {
        return frame.getMethodProperties();
    }

    /****************************************************************
     * Instruction formats
     */

    private static int memory(int op, int ra, int rb, int disp)
    {
        return (op << 26) | (ra << 21) | (rb << 16) | (disp & 0xffff);
    }

    private static int operateWord(int op, int ra, int rb, int func, int rc)
    {
        return (op << 26) | (ra << 21) | (rb << 16) | ((func & 0x7f) << 5) | rc;
    }

    private static int operateLiteral(int op, int ra, int lit, int func, int rc)
    {
        return (op << 26) | (ra << 21) | ((lit & 0xff) << 13) | (1 << 12)
            | ((func & 0x7f) << 5) | rc;
    }

    private static int fpOperateWord(int op, int fa, int fb, int func, int fc)
    {
        return (op << 26) | (fa << 21) | (fb << 16) | ((func & 0x7ff) << 5) | fc;
    }

    private static int branchWord(int op, int ra, int disp)
    {
        return (op << 26) | (ra << 21) | (disp & 0x1fffff);
    }

    /**
     * A memory-format instruction; a displacement beyond 16 bits is reached through at.
     */
    private void genMemory(int op, Register ra, Register base, int disp)
      throws CodeGenerationException
    {
        if (fitsImm16(disp)) {
            appendWord(memory(op, ra.getNumber(), base.getNumber(), disp));
        } else {
            int hi = (disp + 0x8000) >> 16;
            int lo = disp - (hi << 16);
            assert_(fitsImm16(hi) && ra != at, "displacement out of range: " + disp);
            appendWord(memory(LDAH, at.getNumber(), base.getNumber(), hi));
            appendWord(memory(op, ra.getNumber(), at.getNumber(), lo));
        }
    }

    public void operate(int op, Register ra, Register rb, int func, Register rc)
    {
        appendWord(operateWord(op, ra.getNumber(), rb.getNumber(), func, rc.getNumber()));
    }

    public void operate(int op, Register ra, int lit, int func, Register rc)
      throws CodeGenerationException
    {
        assert_(fitsImm8Unsigned(lit), "literal out of range: " + lit);
        appendWord(operateLiteral(op, ra.getNumber(), lit, func, rc.getNumber()));
    }

    public void operate(int op, AlphaFPRegister fa, AlphaFPRegister fb, int func,
                        AlphaFPRegister fc)
    {
        appendWord(fpOperateWord(op, fa.getNumber(), fb.getNumber(), func, fc.getNumber()));
    }

    /**
     * Emit a reference to a label in a word whose displacement field is still empty; the word is
     * patched now if the label is placed, else when it is.
     */
    private void emitReference(int word, CodeLabel label)
      throws CodeGenerationException
    {
        int here = index;
        if (label.isLabelAssigned()) {
            appendWord(word);
            updateForwardRef(label, here, label.getCurrentOffset());
        } else {
            label.genForwardRefToken();
            appendWord(word);
        }
    }

    /**
     * Load (op is a load) or address (op is LDA) a constant-table entry into r.
     */
    private void genConstantAccess(int op, Register r, CodeLabel constant)
      throws CodeGenerationException
    {
        appendWord(branchWord(BR, at.getNumber(), 0));
        emitReference(memory(op, r.getNumber(), at.getNumber(), 0), constant);
    }

    public int updateForwardRef(CodeLabel label, int refLocation, int labelOffset)
      throws CodeGenerationException
    {
        int word = retrieveWord(refLocation);
        int op = word >>> 26;
        int delta = labelOffset - (refLocation + 4);

        if (word == 0) {
            // A data word: it takes the code offset itself.
            setWord(refLocation, labelOffset);
            return labelOffset;
        }
        if (op >= BR) {
            assert_((delta & 3) == 0, "misaligned branch target " + label);
            int disp = delta >> 2;
            assert_(disp >= -(1 << 20) && disp < (1 << 20),
                "branch out of range to " + label);
            setWord(refLocation, (word & ~0x1fffff) | (disp & 0x1fffff));
            return disp;
        }
        assert_(fitsImm16(delta), "constant out of range: " + label);
        setWord(refLocation, (word & 0xffff0000) | (delta & 0xffff));
        return delta;
    }

    /****************************************************************
     * Moves
     */

    public void gen_mov(Register dst, RegisterOffset src)
      throws CodeGenerationException
    {
        int op;
        if (dst instanceof AlphaFPRegister)
            op = src.getAllocSize() == 1 ? LDS : LDT;
        else
            op = src.getAllocSize() == 1 ? LDL : LDQ;
        genMemory(op, dst, src.baseRegister, src.byteOffset);
    }

    public void gen_mov(RegisterOffset dst, Register src)
      throws CodeGenerationException
    {
        int op;
        if (src instanceof AlphaFPRegister)
            op = dst.getAllocSize() == 1 ? STS : STT;
        else
            op = dst.getAllocSize() == 1 ? STL : STQ;
        genMemory(op, src, dst.baseRegister, dst.byteOffset);
    }

    public void gen_mov(AlphaFPRegister dst, RegisterOffset src)
      throws CodeGenerationException
    {
        genMemory(src.getAllocSize() == 1 ? LDS : LDT, dst, src.baseRegister, src.byteOffset);
    }

    public void gen_mov(RegisterOffset dst, AlphaFPRegister src)
      throws CodeGenerationException
    {
        genMemory(dst.getAllocSize() == 1 ? STS : STT, src, dst.baseRegister, dst.byteOffset);
    }

    public void gen_mov(Register dst, Register src)
      throws CodeGenerationException
    {
        if (dst == src)
            return;
        if (dst instanceof AlphaFPRegister || src instanceof AlphaFPRegister) {
            assert_(dst instanceof AlphaFPRegister && src instanceof AlphaFPRegister,
                "move between integer and FP register: " + dst + ", " + src);
            gen_mov((AlphaFPRegister) dst, (AlphaFPRegister) src);
            return;
        }
        operate(INTL, zero, src, 0x20, dst);
    }

    public void gen_mov(AlphaFPRegister dst, AlphaFPRegister src)
    {
        if (dst == src)
            return;
        operate(FLTL, src, src, 0x020, dst);
    }

    public void gen_mov(Register dst, int value)
      throws CodeGenerationException
    {
        assert_(!(dst instanceof AlphaFPRegister), "int constant into " + dst);
        if (fitsImm16(value)) {
            appendWord(memory(LDA, dst.getNumber(), zero.getNumber(), value));
            return;
        }
        int hi = (int) (((long) value + 0x8000) >> 16);
        int lo = (int) ((long) value - ((long) hi << 16));
        appendWord(memory(LDAH, dst.getNumber(), zero.getNumber(), hi));
        if (lo != 0)
            appendWord(memory(LDA, dst.getNumber(), dst.getNumber(), lo));
        // 0x7fff8000 to 0x7fffffff need a high part of 0x8000, which LDAH sign-extends; the
        // 32-bit add brings the value back into int form.
        if (hi == 0x8000)
            operate(INTA, dst, zero, 0x00, dst);
    }

    public void gen_mov(Register dst, long value)
      throws CodeGenerationException
    {
        if (fitsImm32(value))
            gen_mov(dst, (int) value);
        else
            genConstantAccess(LDQ, dst, allocateLongCodeConstant(value));
    }

    public void gen_mov(AlphaFPRegister dst, float value)
      throws CodeGenerationException
    {
        if (Float.floatToIntBits(value) == 0)
            gen_mov(dst, fpzero);
        else
            genConstantAccess(LDS, dst, allocateFloatCodeConstant(value));
    }

    public void gen_mov(AlphaFPRegister dst, double value)
      throws CodeGenerationException
    {
        if (Double.doubleToLongBits(value) == 0)
            gen_mov(dst, fpzero);
        else
            genConstantAccess(LDT, dst, allocateDoubleCodeConstant(value));
    }

    /**
     * Load the address that the run time puts in a constant of the given fixup type.
     */
    public void gen_mov(Register dst, int value, int fixupType)
      throws CodeGenerationException
    {
        genConstantAccess(LDQ, dst, allocateAddrCodeConstant(fixupType, value));
    }

    /**
     * Load the resolved constant-pool entry poolIndex of className.
     */
    public void gen_mov(Register dst, String className, int poolIndex, int value, int fixupType)
      throws CodeGenerationException
    {
        genConstantAccess(LDQ, dst,
            allocateAddrCodeConstant(fixupType, className, poolIndex, value));
    }

    /**
     * Put the address of a jump table (the targets, then the default) into dst.
     */
    public void gen_mov(Register dst, Label[] targets, CodeLabel defaultLabel)
      throws CodeGenerationException
    {
        genConstantAccess(LDA, dst, allocateAddrCodeConstant(0, targets, defaultLabel));
    }

    public void gen_lea(Register dst, RegisterOffset src)
      throws CodeGenerationException
    {
        genMemory(LDA, dst, src.baseRegister, src.byteOffset);
    }

    public void gen_movUnaligned(Register dst, RegisterOffset src)
      throws CodeGenerationException
    {
        genMemory(LDQ_U, dst, src.baseRegister, src.byteOffset);
    }

    public void gen_movUnaligned(RegisterOffset dst, Register src)
      throws CodeGenerationException
    {
        genMemory(STQ_U, src, dst.baseRegister, dst.byteOffset);
    }

    /**
     * Load the method table of java.lang.Object.
     */
    public void gen_movObjectMethodTable(Register dst)
      throws CodeGenerationException
    {
        genConstantAccess(LDQ, dst, allocateAddrCodeConstant(OBJECTMETHODS, 0));
    }

    /**
     * Put the address of a field fixup block, which the resolver stub reads, into dst.
     */
    public void gen_constantPoolFixup(Register dst, String encodedClass, int cpIndex,
                                      boolean allowNull)
      throws CodeGenerationException
    {
        genConstantAccess(LDA, dst, allocateFieldFixupBlockHere(encodedClass, cpIndex, allowNull));
    }

    /**
     * Put the address of a fresh zero word (an interface call site's cache) into dst.
     */
    public void gen_loadSlotAddr(Register dst)
      throws CodeGenerationException
    {
        genConstantAccess(LDA, dst, allocateAddrZeroSlot());
    }

    /****************************************************************
     * Arithmetic
     */

    public void gen_cmp(int func, Register dst, Register a, Register b)
    {
        operate(INTA, a, b, func, dst);
    }

    public void gen_cmp(int func, Register dst, Register a, int value)
      throws CodeGenerationException
    {
        if (fitsImm8Unsigned(value)) {
            operate(INTA, a, value, func, dst);
        } else {
            gen_mov(at, value);
            operate(INTA, a, at, func, dst);
        }
    }

    public void gen_FPcmp(int func, AlphaFPRegister dst, AlphaFPRegister a, AlphaFPRegister b)
    {
        operate(FLTI, a, b, func, dst);
    }

    public void gen_sll(Register dst, Register src, int count)
      throws CodeGenerationException
    {
        operate(INTS, src, count & 63, 0x39, dst);
    }

    public void gen_sra(Register dst, Register src, int count)
      throws CodeGenerationException
    {
        operate(INTS, src, count & 63, 0x3C, dst);
    }

    public void gen_srl(Register dst, Register src, int count)
      throws CodeGenerationException
    {
        operate(INTS, src, count & 63, 0x34, dst);
    }

    public void gen_addLong(Register dst, Register a, Register b)
    {
        operate(INTA, a, b, 0x20, dst);
    }

    /**
     * dst = src - value, kept in int form.
     */
    public void gen_sub(Register dst, Register src, int value)
      throws CodeGenerationException
    {
        if (fitsImm8Unsigned(value)) {
            operate(INTA, src, value, 0x09, dst);
        } else {
            gen_mov(at, value);
            operate(INTA, src, at, 0x09, dst);
        }
    }

    // Byte and word lanes: the lane is the low three bits of a byte offset.

    public void gen_extractByte(Register dst, int lane, Register src)
      throws CodeGenerationException
    {
        operate(INTS, src, lane, 0x06, dst);
    }

    public void gen_extractByte(Register dst, Register lane, Register src)
    {
        operate(INTS, src, lane, 0x06, dst);
    }

    public void gen_extractWord(Register dst, int lane, Register src)
      throws CodeGenerationException
    {
        operate(INTS, src, lane, 0x16, dst);
    }

    public void gen_extractWord(Register dst, Register lane, Register src)
    {
        operate(INTS, src, lane, 0x16, dst);
    }

    public void gen_insertByte(Register dst, int lane, Register src)
      throws CodeGenerationException
    {
        operate(INTS, src, lane, 0x0B, dst);
    }

    public void gen_insertByte(Register dst, Register lane, Register src)
    {
        operate(INTS, src, lane, 0x0B, dst);
    }

    public void gen_insertWord(Register dst, int lane, Register src)
      throws CodeGenerationException
    {
        operate(INTS, src, lane, 0x1B, dst);
    }

    public void gen_insertWord(Register dst, Register lane, Register src)
    {
        operate(INTS, src, lane, 0x1B, dst);
    }

    public void gen_maskByte(Register dst, int lane, Register src)
      throws CodeGenerationException
    {
        operate(INTS, src, lane, 0x02, dst);
    }

    public void gen_maskByte(Register dst, Register lane, Register src)
    {
        operate(INTS, src, lane, 0x02, dst);
    }

    public void gen_maskWord(Register dst, int lane, Register src)
      throws CodeGenerationException
    {
        operate(INTS, src, lane, 0x12, dst);
    }

    public void gen_maskWord(Register dst, Register lane, Register src)
    {
        operate(INTS, src, lane, 0x12, dst);
    }

    /****************************************************************
     * Control
     */

    public void gen_branch(int op, Register r, CodeLabel label)
      throws CodeGenerationException
    {
        emitReference(branchWord(op, r.getNumber(), 0), label);
    }

    public void gen_branch(int op, AlphaFPRegister f, CodeLabel label)
      throws CodeGenerationException
    {
        emitReference(branchWord(op, f.getNumber(), 0), label);
    }

    public void gen_jump(Register r)
    {
        appendWord((JSR << 26) | (zero.getNumber() << 21) | (r.getNumber() << 16));
    }

    public void gen_call(Register r)
    {
        appendWord((JSR << 26) | (ra.getNumber() << 21) | (r.getNumber() << 16) | (1 << 14));
    }

    /**
     * Call the run-time service whose address the run time puts in the constant of that code.
     */
    public void gen_call(int serviceCode)
      throws CodeGenerationException
    {
        genConstantAccess(LDQ, pv, allocateAddrCodeConstant(serviceCode, 0));
        gen_call(pv);
    }

    public void gen_trapb()
    {
        appendWord(MISC << 26);
    }

    private void gen_rpcc(Register r)
    {
        appendWord((MISC << 26) | (r.getNumber() << 21) | (zero.getNumber() << 16) | 0xC000);
    }

    private void gen_ret()
    {
        appendWord((JSR << 26) | (zero.getNumber() << 21) | (ra.getNumber() << 16) | (2 << 14) | 1);
    }

    /**
     * Throw the exception in a1: hand it to the run time and leave through exitThrown.
     */
    public void gen_throw()
      throws CodeGenerationException
    {
        gen_mov(a0, frame.cstackEE);
        gen_call(SETTHROWOBJECT);
        gen_branch(BR, zero, exitThrown);
    }

    /**
     * Print a message through the run time (the trace option).
     */
    public void gen_debugprint(String message)
      throws CodeGenerationException
    {
        genConstantAccess(LDA, a0, allocateStringCodeConstant(message, false));
        gen_call(PRINTF);
    }

    public void gen_break(String message)
      throws CodeGenerationException
    {
        gen_debugprint(message);
        appendWord(0x80);
    }

    /**
     * Store the receiver (unless null) and the arguments as Java stack items, 8 bytes a word,
     * from base+offset, and make that the top of the current JavaFrame for the callee. Only
     * scratch and at are written.
     */
    public void pushJavaStackElements(Register base, Register scratch, Register receiver,
                                      Location[] args, JavaType[] paramTypes, int offset)
      throws CodeGenerationException
    {
        int slot = offset;
        if (receiver != null) {
            gen_mov(new RegisterOffset(slot, base, 2), receiver);
            slot += 8;
        }
        for (int i = 0; i < args.length; i++) {
            JavaType type = i < paramTypes.length ? paramTypes[i] : null;
            int words = type != null ? type.vmWords() : args[i].getAllocSize();
            boolean wide = type != null ? !(words == 1 && !type.isReference()) : words == 2;
            RegisterOffset item = new RegisterOffset(slot, base, wide ? 2 : 1);
            Location arg = args[i];

            if (arg instanceof Register) {
                gen_mov(item, (Register) arg);
            } else if (arg instanceof RegisterOffset) {
                RegisterOffset src = (RegisterOffset) arg;
                gen_mov(scratch, new RegisterOffset(src.byteOffset, src.baseRegister,
                    item.getAllocSize()));
                gen_mov(item, scratch);
            } else if (arg instanceof Immediate) {
                gen_mov(scratch, ((Immediate) arg).getValue());
                gen_mov(item, scratch);
            } else {
                throw new CodeGenerationException("can't push argument " + arg);
            }
            slot += 8 * Math.max(words, 1);
        }
        gen_mov(at, frame.cstackEE);
        gen_mov(at, new RegisterOffset(EE_FRAME, at, 2));
        gen_lea(scratch, new RegisterOffset(offset, base, 2));
        gen_mov(new RegisterOffset(JFRAME_OPTOP, at, 2), scratch);
    }

    /****************************************************************
     * Entry and exits
     */

    private void genPrologue()
      throws CodeGenerationException
    {
        frameSizeWords.add(index);
        appendWord(memory(LDA, sp.getNumber(), sp.getNumber(), 0));
        gen_mov(new RegisterOffset(0, sp, 2), ra);
        gen_mov(new RegisterOffset(8, sp, 2), jVarsBase);
        savedRegisters = frame.getSavedRegisters();
        for (int i = 0; i < savedRegisters.length; i++)
            gen_mov(new RegisterOffset(16 + 8 * i, sp, 2), savedRegisters[i]);
        savedFPRegisters = frame.getSavedFPRegisters();
        for (int i = 0; i < savedFPRegisters.length; i++)
            gen_mov(new RegisterOffset(64 + 8 * i, sp, 2), savedFPRegisters[i]);

        gen_mov(frame.cstackEE, a3);
        gen_mov(frame.cstackObject, a0);
        gen_mov(frame.cstackMethod, a1);

        // The caller's stack top is where it pushed the arguments: our locals start there.
        gen_mov(t0, new RegisterOffset(EE_FRAME, a3, 2));
        gen_mov(jVarsBase, new RegisterOffset(JFRAME_OPTOP, t0, 2));
        if (!shrinkWrapJavaFrame) {
            int jframe = properties.maxLocals * 8;
            gen_lea(t1, new RegisterOffset(jframe, jVarsBase, 2));
            gen_mov(new RegisterOffset(JFRAME_PREV, t1, 2), t0);
            gen_lea(t2, new RegisterOffset(jframe + JFRAME_SIZE, jVarsBase, 2));
            gen_mov(new RegisterOffset(JFRAME_OPTOP, t1, 2), t2);
            gen_mov(new RegisterOffset(JFRAME_METHOD, t1, 2), a1);
            gen_mov(new RegisterOffset(EE_FRAME, a3, 2), t1);
        }
        if (countCycles) {
            for (int i = 0; i < cycleCounters.length; i++)
                gen_mov(cycleCounters[i], zero);
        }
        if (isSynchronized) {
            gen_mov(a0, frame.cstackEE);
            gen_mov(a1, frame.cstackObject);
            gen_call(MONITORENTER);
        }
        if (countMethods) {
            gen_mov(methodTotalLocation, zero);
            gen_rpcc(at);
            gen_mov(methodTimeLocation, at);
        }
    }

    /**
     * The common tail of every exit: release the monitor, report the counters, pop the JavaFrame,
     * set v0 to success, restore the registers and return. t0 and fp0 hold the result.
     */
    private void genEpilogue(boolean success)
      throws CodeGenerationException
    {
        RegisterOffset resultSave = null;
        RegisterOffset fpResultSave = null;
        if (isSynchronized || countCycles || countMethods) {
            // The calls below may change t0 and fp0.
            resultSave = frame.getResultSaveArea();
            fpResultSave = frame.getFPResultSaveArea();
            gen_mov(resultSave, t0);
            gen_mov(fpResultSave, fp0);
        }
        if (isSynchronized) {
            gen_mov(a0, frame.cstackEE);
            gen_mov(a1, frame.cstackObject);
            gen_call(MONITOREXIT);
        }
        if (countMethods) {
            gen_stopCycleCounter(methodTimeLocation);
            gen_mov(a0, 0, METHODIDREF);
            gen_mov(a1, methodTotalLocation);
            gen_call(REPORTCOUNTER);
        }
        if (countCycles && cycleCounters.length > 0) {
            gen_lea(a0, cycleCounters[0]);
            gen_mov(a1, cycleCounters.length);
            gen_call(REPORTCOUNTER);
        }
        if (resultSave != null) {
            gen_mov(t0, resultSave);
            gen_mov(fp0, fpResultSave);
        }
        if (!shrinkWrapJavaFrame) {
            gen_mov(t1, frame.cstackEE);
            gen_mov(t2, new RegisterOffset(EE_FRAME, t1, 2));
            gen_mov(t2, new RegisterOffset(JFRAME_PREV, t2, 2));
            gen_mov(new RegisterOffset(EE_FRAME, t1, 2), t2);
        }
        gen_mov(v0, success ? 1 : 0);
        gen_mov(ra, new RegisterOffset(0, sp, 2));
        gen_mov(jVarsBase, new RegisterOffset(8, sp, 2));
        for (int i = 0; i < savedRegisters.length; i++)
            gen_mov(savedRegisters[i], new RegisterOffset(16 + 8 * i, sp, 2));
        for (int i = 0; i < savedFPRegisters.length; i++)
            gen_mov(savedFPRegisters[i], new RegisterOffset(64 + 8 * i, sp, 2));
        frameSizeWords.add(index);
        appendWord(memory(LDA, sp.getNumber(), sp.getNumber(), 0));
        gen_ret();
    }

    /**
     * Return from the method: the result goes to t0, or to fp0 for float and double.
     */
    public void gen_retFrame(Type[] types, Location[] values)
      throws CodeGenerationException
    {
        if (values != null && values.length > 0 && values[0] != null) {
            Location value = values[0];
            Type type = types != null && types.length > 0 ? types[0] : null;
            boolean fp = value instanceof AlphaFPRegister
                || (type != null && (JavaType.isFloat(type) || JavaType.isDouble(type)));
            if (fp) {
                if (value instanceof AlphaFPRegister)
                    gen_mov(fp0, (AlphaFPRegister) value);
                else
                    gen_mov(fp0, (RegisterOffset) value);
            } else if (value instanceof Register) {
                gen_mov(t0, (Register) value);
            } else if (value instanceof RegisterOffset) {
                gen_mov(t0, (RegisterOffset) value);
            } else if (value instanceof Immediate) {
                gen_mov(t0, ((Immediate) value).getValue());
            } else {
                throw new CodeGenerationException("can't return " + value);
            }
        }
        genEpilogue(true);
    }

    /**
     * Emit the exception exit, then lay out the constants.
     */
    public void close()
      throws CodeGenerationException
    {
        affixHere(exitThrown);
        genEpilogue(false);
        int size = (frame.getFrameSize() + 15) & ~15;
        assert_(fitsImm16(size), "frame too large: " + size);
        for (int i = 0; i < frameSizeWords.size(); i++) {
            int where = frameSizeWords.get(i);
            // The prologue allocates the frame, every exit frees it.
            int disp = i == 0 ? -size : size;
            setWord(where, (retrieveWord(where) & 0xffff0000) | (disp & 0xffff));
        }
        super.close();
    }

    /****************************************************************
     * Counting
     */

    public boolean isCountingCycles()
    {
        return countCycles;
    }

    /**
     * Start counting cycles against counter counterId, first stopping the counter then running.
     * Only at and pv are written.
     */
    public void gen_startCycleCounter(int counterId)
      throws CodeGenerationException
    {
        if (!countCycles || counterId < 0 || counterId >= cycleCounters.length)
            return;
        gen_reportCycleCounter();
        currentCounter = counterId;
        gen_rpcc(at);
        gen_mov(cycleStartLocation, at);
    }

    /**
     * Add the cycles since the last start to the counter then running, which stops it. Only at
     * and pv are written.
     */
    public void gen_reportCycleCounter()
      throws CodeGenerationException
    {
        if (!countCycles || currentCounter < 0)
            return;
        RegisterOffset counter = cycleCounters[currentCounter];
        gen_rpcc(at);
        gen_mov(pv, cycleStartLocation);
        operate(INTA, at, pv, 0x29, at);
        operate(INTS, at, 0xf0, 0x30, at);
        gen_mov(pv, counter);
        operate(INTA, pv, at, 0x20, pv);
        gen_mov(counter, pv);
        currentCounter = -1;
    }

    /**
     * Stop the method timer, started at where, and add the cycles to the method's total. Only
     * at and pv are written.
     */
    public void gen_stopCycleCounter(RegisterOffset where)
      throws CodeGenerationException
    {
        if (!countMethods)
            return;
        gen_rpcc(at);
        gen_mov(pv, where);
        operate(INTA, at, pv, 0x29, at);
        operate(INTS, at, 0xf0, 0x30, at);
        gen_mov(pv, methodTotalLocation);
        operate(INTA, pv, at, 0x20, pv);
        gen_mov(methodTotalLocation, pv);
    }

    /**
     * Restart the method timer at where. Only at is written, as v0, t0 and fp0 hold the results
     * of a call here.
     */
    public void gen_startCycleCounter(int counterId, String name, RegisterOffset where)
      throws CodeGenerationException
    {
        if (!countMethods)
            return;
        gen_rpcc(at);
        gen_mov(where, at);
    }
}
