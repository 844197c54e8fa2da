package cysaren.machinecode.intel86;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.UnusedLocation;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.machinecode.BridgeEmitter;
import cysaren.machinecode.CodeConsts;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ImmediateLong;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Metaobject;
import cysaren.metajava.Method;
import cysaren.metajava.PrimitiveType;
import cysaren.metajava.ReferenceType;

/**
 * The x86 emitter: every Java operation becomes 32-bit x86 code in an Intel86CodeStream.
 *
 * The scheme is plain. Locations are the registers ECX, EDX, EBX and EDI, EBP-based stack slots
 * (a long or double is two words, low word first) and immediates. EAX and ESI are scratch and
 * hold nothing between operations; each operation loads its operands, works in EAX (ESI for a
 * second word) and stores the result.
 *
 * Calls: arguments are pushed from the last to the first, then the receiver, then the ExecEnv,
 * so the callee finds them as Intel86Frame lays them out (EE at EBP+8, then the parameters). A
 * Java method is called through its methodblock (in EAX) at MB_INVOKER and pops its own
 * arguments; its result comes back in EAX, EDX:EAX or ST0, and a pending exception in the
 * ExecEnv. VM functions and helpers are C functions: the caller pops their arguments, and ECX and
 * EDX are saved around them when they hold locals. EBX, ESI and EDI are saved by every method.
 *
 * With extended precision, float and double locals FP0..FPn-1 live on the x87 stack: the prologue
 * pushes n zeros, and between operations FPi is ST(i). Every call starts with an empty x87 stack,
 * so around a call they are stored into an area reserved on the stack and loaded back after it.
 */
public class Intel86Emitter extends BridgeEmitter
    implements JavaOpEmitter, CodeStreamEmitter, x86Constants, CodeConsts
{
    protected Intel86CodeStream cs;

    private Intel86Frame frame;

    protected String name;

    /**
     * The x87 stack holds the FP register locals (from the end of the prologue).
     */
    private boolean fpLive;

    /**
     * Nesting of saveVolatile; the FP register locals are saved and reloaded at the outermost
     * level. fpState: 0 in registers, 1 area reserved, 2 stored in the area.
     */
    private int saveLevel;
    private int fpState;

    public Intel86Emitter(Intel86Frame frame, ProcessorInfo target)
    {
        this.frame = frame;
        this.cs = new Intel86CodeStream(frame, target);
    }

    // hook into profiling

    public final boolean isCountingCycles()
    {
        return cs.isCountingCycles();
    }

    public final void startCycleCounter(int index)
    {
        cs.gen_startCycleCounter(index);
    }

    public final void reportCycleCounter()
    {
        cs.gen_reportCycleCounter();
    }

    public void finalizeCS() throws CodeGenerationException
    {
        // The shared exit for a pending exception comes last, before the constant table.
        cs.affixHere(cs.exitThrown);
        if (cs.isSynchronized)
            monitorCall(LV_MONITOREXIT);
        dropFPLocals(false);
        epilogue();
        cs.close();
    }

    public CodeStream getCodeStream()
    {
        return cs;
    }

    /****************************************************************
     *
     * Operands
     *
     **/

    private static boolean isRegister(Location l)
    {
        return l instanceof Register && !(l instanceof Intel86FPRegister);
    }

    private static boolean isFPRegister(Location l)
    {
        return l instanceof Intel86FPRegister;
    }

    private int fpLocals()
    {
        return frame.getFPURegCount();
    }

    private static CodeGenerationException unsupported(Location l)
    {
        // Extended precision keeps float and double locals in x87 slots, which this emitter does
        // not address.
        return new CodeGenerationException("intel86: unsupported location " + l);
    }

    private RegisterOffset slot(Location l)
    {
        if (l instanceof RegisterOffset)
            return (RegisterOffset) l;
        throw unsupported(l);
    }

    /**
     * Word half (0 low, 1 high) of an immediate. An int immediate used as a long is
     * sign-extended.
     */
    private static int immediateWord(Location l, int half)
    {
        if (l instanceof ImmediateLong) {
            ImmediateLong i = (ImmediateLong) l;
            return half == 0 ? i.getValueLo() : i.getValueHi();
        }
        int v = ((Immediate) l).getValue();
        return half == 0 ? v : v >> 31;
    }

    private static boolean isImmediate(Location l)
    {
        return l instanceof Immediate || l instanceof ImmediateLong;
    }

    /**
     * Load word half of src into r.
     */
    private void load(Register r, Location src, int half)
    {
        if (isImmediate(src))
            cs.gen_movImm(r, immediateWord(src, half));
        else if (isRegister(src))
            cs.gen_mov(r, (Register) src);
        else {
            RegisterOffset s = slot(src);
            cs.gen_load(r, s.baseRegister, s.byteOffset + 4 * half);
        }
    }

    /**
     * Store r into word half of dst. An unused destination takes nothing.
     */
    private void store(Location dst, Register r, int half)
    {
        if (dst == null || dst instanceof UnusedLocation)
            return;
        if (isRegister(dst))
            cs.gen_mov((Register) dst, r);
        else {
            RegisterOffset d = slot(dst);
            cs.gen_store(d.baseRegister, d.byteOffset + 4 * half, r);
        }
    }

    /**
     * A group-1 operation of r with word half of src.
     */
    private void alu(int op, Register r, Location src, int half)
    {
        if (isImmediate(src))
            cs.gen_aluImm(op, r, immediateWord(src, half));
        else if (isRegister(src))
            cs.gen_alu(op, r, (Register) src);
        else {
            RegisterOffset s = slot(src);
            cs.gen_alu(op, r, s.baseRegister, s.byteOffset + 4 * half);
        }
    }

    private void push(Location src, int half)
    {
        if (isImmediate(src))
            cs.gen_pushImm(immediateWord(src, half));
        else if (isRegister(src))
            cs.gen_push((Register) src);
        else {
            RegisterOffset s = slot(src);
            cs.gen_push(s.baseRegister, s.byteOffset + 4 * half);
        }
    }

    /**
     * Push a value as an argument: a two-word value high word first, so its low word ends up at
     * the lower address.
     */
    private void pushValue(Location src)
    {
        if (src.getAllocSize() == 2 || src instanceof ImmediateLong) {
            push(src, 1);
            push(src, 0);
        } else
            push(src, 0);
    }

    /**
     * The register holding a pointer: the location itself if it is a register, else ESI loaded
     * from it.
     */
    private Register pointer(Location l)
    {
        if (isRegister(l))
            return (Register) l;
        load(ESI, l, 0);
        return ESI;
    }

    private void pushEE()
    {
        cs.gen_push(frame.cstackEE.baseRegister, frame.cstackEE.byteOffset);
    }

    /**
     * ECX and EDX are not kept across a call to C; those holding locals are saved.
     */
    private void saveVolatile()
    {
        if (ECX.isAllocated())
            cs.gen_push(ECX);
        if (EDX.isAllocated())
            cs.gen_push(EDX);
        // The area for the FP register locals (and one more slot for an FP result) sits above
        // the arguments pushed next.
        if (saveLevel++ == 0 && fpLive && fpLocals() > 0) {
            cs.gen_aluImm(ALU_SUB, ESP, 8 * fpLocals() + 8);
            fpState = 1;
        }
    }

    /**
     * Store the FP register locals into the reserved area, bytesAbove the stack pointer; ST0 is
     * FP0, so they go in order.
     */
    private void spillFP(int bytesAbove)
    {
        if (fpState != 1)
            return;
        for (int k = 0; k < fpLocals(); k++)
            cs.gen_fpu(0xdd, 3, ESP, bytesAbove + 8 * k);
        fpState = 2;
    }

    /**
     * The code that reloads the FP register locals and frees their area. An FP result in ST0 is
     * kept in the spare slot meanwhile, and ends up on top of them.
     */
    private void emitReload(boolean fpResult)
    {
        int n = fpLocals();

        if (fpState == 2) {
            if (fpResult)
                cs.gen_fpu(0xdd, 3, ESP, 8 * n);
            for (int k = n - 1; k >= 0; k--)
                cs.gen_fpu(0xdd, 0, ESP, 8 * k);
            if (fpResult)
                cs.gen_fpu(0xdd, 0, ESP, 8 * n);
        }
        cs.gen_aluImm(ALU_ADD, ESP, 8 * n + 8);
    }

    private void restoreVolatile()
    {
        restoreVolatile(false);
    }

    private void restoreVolatile(boolean fpResult)
    {
        if (--saveLevel == 0 && fpState != 0) {
            emitReload(fpResult);
            fpState = 0;
        }
        if (EDX.isAllocated())
            cs.gen_pop(EDX);
        if (ECX.isAllocated())
            cs.gen_pop(ECX);
    }

    /**
     * Call a C function named by fixupType and pop its argBytes of arguments.
     */
    private void callC(int fixupType, int argBytes)
    {
        spillFP(argBytes);
        cs.gen_call(fixupType);
        if (argBytes != 0)
            cs.gen_aluImm(ALU_ADD, ESP, argBytes);
    }

    /**
     * Drop the FP register locals at an exit, keeping an FP result in ST0.
     */
    private void dropFPLocals(boolean fpResult)
    {
        for (int k = 0; k < fpLocals(); k++)
            cs.gen_fpu(fpResult ? 0xddd9 : 0xddd8);
    }

    /**
     * Push an FP value as an argument of 4 or 8 bytes.
     */
    private void pushFP(Location src, boolean dbl)
    {
        if (!isFPRegister(src)) {
            if (dbl)
                pushValue(src);
            else
                push(src, 0);
            return;
        }
        cs.gen_aluImm(ALU_SUB, ESP, dbl ? 8 : 4);
        fld(src, dbl, 0);
        cs.gen_fpu(dbl ? 0xdd : 0xd9, 3, ESP, 0);
    }

    private CodeLabel exceptionTarget(Label exceptionLabel)
    {
        // With no handler label, control goes to the stream's exitThrown label.
        if (exceptionLabel == null)
            return cs.exitThrown;
        return (CodeLabel) exceptionLabel;
    }

    /**
     * Jump to the exception target when the ExecEnv has an exception pending.
     */
    private void checkPendingException(Label exceptionLabel)
    {
        load(ESI, frame.cstackEE, 0);
        cs.gen_aluImm(ALU_CMP, ESI, EE_EXCEPTION_KIND, 0);
        cs.gen_jcc(CC_NE, exceptionTarget(exceptionLabel));
    }

    private void success(Label successLabel, boolean fallThroughOnSuccess)
    {
        if (!fallThroughOnSuccess)
            cs.gen_jump((CodeLabel) successLabel);
    }

    /****************************************************************
     *
     * Entry, exit and labels
     *
     **/

    /**
     * The prologue: the frame, the saved registers and, for a synchronized method, the monitor.
     */
    public void entry(String name, Location[] parameters)
    {
        this.name = name;
        cs.gen_push(EBP);
        cs.gen_mov(EBP, ESP);
        if (frame.getFrameSize() != 0)
            cs.gen_aluImm(ALU_SUB, ESP, frame.getFrameSize());
        cs.gen_push(EBX);
        cs.gen_push(ESI);
        cs.gen_push(EDI);
        if (cs.isSynchronized)
            monitorCall(LV_MONITORENTER);
        for (int k = 0; k < fpLocals(); k++)
            cs.gen_fpu(0xd9ee);
        fpLive = true;
    }

    public void end()
    {
        // intentional null
    }

    /**
     * Enter or leave the monitor of a synchronized method: the receiver, or the class object of
     * a static method.
     */
    private void monitorCall(int function)
    {
        saveVolatile();
        if (frame.cstackObject != null)
            push(frame.cstackObject, 0);
        else
            cs.gen_pushImm(CLASSOBJECT, 0);
        callC(function, 4);
        restoreVolatile();
    }

    private void epilogue()
    {
        cs.gen_pop(EDI);
        cs.gen_pop(ESI);
        cs.gen_pop(EBX);
        cs.gen_leave();
        // The callee pops its arguments and the ExecEnv.
        cs.gen_ret(4 * (frame.getArgCount() + 1));
    }

    public void returnAndExit(Type[] types, Location[] values)
    {
        if (cs.isSynchronized)
            monitorCall(LV_MONITOREXIT);
        if (values.length > 0) {
            Location v = values[0];
            Type t = types[0];

            if (JavaType.isFloat(t) || JavaType.isDouble(t)) {
                fld(v, JavaType.isDouble(t), 0);
                dropFPLocals(true);
                epilogue();
                return;
            }
            if (JavaType.isLong(t)) {
                load(EAX, v, 0);
                load(EDX, v, 1);
            } else
                load(EAX, v, 0);
        }
        dropFPLocals(false);
        epilogue();
    }

    public void comment(String s)
    {
    }

    public void printMessage(String message)
    {
        saveVolatile();
        cs.gen_pushAddress(cs.allocateStringCodeConstant(message, false));
        callC(PRINTF, 4);
        restoreVolatile();
    }

    public void breakpoint(String message)
    {
        cs.gen_int3();
    }

    /**
     * Every anonymous label has the same name, so label names are not unique.
     */
    public Label newLabel()
    {
        return cs.allocateLabel("anonymous", true);
    }

    public Label newLabel(String name)
    {
        return cs.allocateLabel(name, true);
    }

    public void label(Label label)
    {
        cs.affixHere((CodeLabel) label);
    }

    public void jump(Label dest)
    {
        cs.gen_jump((CodeLabel) dest);
    }

    /**
     * At a loop head the VM may ask for the thread to yield: its flag is tested and, when set,
     * its procedure called.
     */
    public void markLoopEntry()
    {
        CodeLabel cont = cs.allocateLabel("noPreempt", true);

        cs.gen_cmpAbsolute(NETAPP_PREEMPT_FLAG, 0);
        cs.gen_jcc(CC_E, cont);
        saveVolatile();
        callC(NETAPP_PREEMPT_PROC, 0);
        restoreVolatile();
        cs.affixHere(cont);
    }

    /****************************************************************
     *
     * Data movement and constants
     *
     **/

    public void copy(Location dst, Location src)
    {
        if (dst instanceof UnusedLocation)
            return;
        if (isFPRegister(dst) || isFPRegister(src)) {
            copyFP(dst, src);
            return;
        }
        int words = (dst.getAllocSize() == 2 || src instanceof ImmediateLong) ? 2 : 1;

        if (words == 1 && isRegister(dst)) {
            load((Register) dst, src, 0);
            return;
        }
        for (int half = 0; half < words; half++) {
            if (isImmediate(src) && !isRegister(dst)) {
                RegisterOffset d = slot(dst);
                cs.gen_storeImm(d.baseRegister, d.byteOffset + 4 * half,
                                immediateWord(src, half));
            } else if (isRegister(src))
                store(dst, (Register) src, half);
            else {
                load(EAX, src, half);
                store(dst, EAX, half);
            }
        }
    }

    /**
     * A copy to or from an x87 register goes through ST0; its width is that of the other side
     * (an int immediate holds float bits, a long immediate double bits).
     */
    private void copyFP(Location dst, Location src)
    {
        Location other = isFPRegister(dst) ? src : dst;
        boolean dbl = other.getAllocSize() == 2 || other instanceof ImmediateLong;

        if (isImmediate(src)) {
            pushValue(src);
            cs.gen_fpu(dbl ? 0xdd : 0xd9, 0, ESP, 0);
            cs.gen_aluImm(ALU_ADD, ESP, dbl ? 8 : 4);
        } else
            fld(src, dbl, 0);
        fstp(dst, dbl);
    }

    public void loadNullConstant(Location dest)
    {
        copy(dest, new Immediate(0));
    }

    public void loadIntConstant(Location dest, int n)
    {
        copy(dest, new Immediate(n));
    }

    public void loadLongConstant(Location dest, long n)
    {
        copy(dest, new ImmediateLong(n));
    }

    /**
     * A float lives in memory as its IEEE bits, so 1.0f is stored as 0x3f800000.
     */
    public void loadFloatConstant(Location dest, float f)
    {
        copy(dest, new Immediate(Float.floatToIntBits(f)));
    }

    public void loadDoubleConstant(Location dest, double d)
    {
        copy(dest, new ImmediateLong(Double.doubleToLongBits(d)));
    }

    /**
     * The string is the resolved constant-pool entry of its owner.
     */
    public void loadStringConstant(Location dest, String buffer, ConstantPoolReference ref)
    {
        cs.gen_movMember(EAX, ref.getOwner().getName(), ref.getIndex());
        store(dest, EAX, 0);
    }

    /**
     * The object body is the word at offset 0 of the handle.
     */
    public void dereferenceHandle(Location pointer, Location handle)
    {
        cs.gen_load(EAX, pointer(handle), HANDLE_OBJ);
        store(pointer, EAX, 0);
    }

    /****************************************************************
     *
     * Integer arithmetic
     *
     **/

    private void intOp(int op, Location dest, Location s1, Location s2)
    {
        load(EAX, s1, 0);
        alu(op, EAX, s2, 0);
        store(dest, EAX, 0);
    }

    /**
     * The low words are combined with lowOp and the high words with highOp (add/adc, sub/sbb),
     * with nothing between them to disturb the carry.
     */
    private void longOp(int lowOp, int highOp, Location dest, Location s1, Location s2)
    {
        load(EAX, s1, 0);
        load(ESI, s1, 1);
        alu(lowOp, EAX, s2, 0);
        alu(highOp, ESI, s2, 1);
        store(dest, EAX, 0);
        store(dest, ESI, 1);
    }

    /**
     * Call a helper taking the two operands, each one or two words, pushed from the last.
     */
    private void helperCall(int helper, Location s1, Location s2)
    {
        pushValue(s2);
        pushValue(s1);
        int bytes = 4 * (words(s1) + words(s2));
        callC(helper, bytes);
    }

    private static int words(Location l)
    {
        return (l.getAllocSize() == 2 || l instanceof ImmediateLong) ? 2 : 1;
    }

    private void intHelper(int helper, Location dest, Location s1, Location s2)
    {
        saveVolatile();
        helperCall(helper, s1, s2);
        restoreVolatile();
        store(dest, EAX, 0);
    }

    /**
     * The result comes back in EDX:EAX and goes to a stack slot before EDX is restored.
     */
    private void longHelper(int helper, Location dest, Location s1, Location s2)
    {
        saveVolatile();
        helperCall(helper, s1, s2);
        store(dest, EAX, 0);
        store(dest, EDX, 1);
        restoreVolatile();
    }

    public void addInt(Location dest, Location s1, Location s2)
    {
        intOp(ALU_ADD, dest, s1, s2);
    }

    public void addLong(Location dest, Location s1, Location s2)
    {
        longOp(ALU_ADD, ALU_ADC, dest, s1, s2);
    }

    public void subInt(Location dest, Location s1, Location s2)
    {
        intOp(ALU_SUB, dest, s1, s2);
    }

    public void subLong(Location dest, Location s1, Location s2)
    {
        longOp(ALU_SUB, ALU_SBB, dest, s1, s2);
    }

    public void mulInt(Location dest, Location s1, Location s2)
    {
        load(EAX, s1, 0);
        if (s2 instanceof Immediate && CodeStream.fitsImm8(((Immediate) s2).getValue()))
            cs.gen_imulImm8(EAX, EAX, ((Immediate) s2).getValue());
        else if (isImmediate(s2)) {
            load(ESI, s2, 0);
            cs.gen_imul(EAX, ESI);
        } else if (isRegister(s2))
            cs.gen_imul(EAX, (Register) s2);
        else
            cs.gen_imul(EAX, slot(s2).baseRegister, slot(s2).byteOffset);
        store(dest, EAX, 0);
    }

    public void mulLong(Location dest, Location s1, Location s2)
    {
        longHelper(LONGMUL, dest, s1, s2);
    }

    /**
     * Division by zero is tested by the flowgraph before this; the helpers give Java's results
     * for MIN_VALUE / -1.
     */
    public void divInt(Location dest, Location s1, Location s2)
    {
        intHelper(INTDIV, dest, s1, s2);
    }

    public void divLong(Location dest, Location s1, Location s2)
    {
        longHelper(LONGDIV, dest, s1, s2);
    }

    public void remInt(Location dest, Location s1, Location s2)
    {
        intHelper(REMINT, dest, s1, s2);
    }

    public void remLong(Location dest, Location s1, Location s2)
    {
        longHelper(REMLONG, dest, s1, s2);
    }

    public void negInt(Location dest, Location src)
    {
        load(EAX, src, 0);
        cs.gen_neg(EAX);
        store(dest, EAX, 0);
    }

    /**
     * -(hi:lo) is neg lo, then hi + carry negated.
     */
    public void negLong(Location dest, Location src)
    {
        load(EAX, src, 0);
        load(ESI, src, 1);
        cs.gen_neg(EAX);
        cs.gen_aluImm(ALU_ADC, ESI, 0);
        cs.gen_neg(ESI);
        store(dest, EAX, 0);
        store(dest, ESI, 1);
    }

    /**
     * 1 when src is 0, else 0.
     */
    public void complementBoolean(Location dest, Location src)
    {
        CodeLabel done = cs.allocateLabel("complement", true);

        load(ESI, src, 0);
        cs.gen_movImm(EAX, 0);
        cs.gen_aluImm(ALU_CMP, ESI, 0);
        cs.gen_jcc(CC_NE, done);
        cs.gen_aluImm(ALU_ADD, EAX, 1);
        cs.affixHere(done);
        store(dest, EAX, 0);
    }

    /**
     * xor with 1 maps 0 to 1 and 1 to 0.
     */
    public void complementCanonicalBoolean(Location dest, Location src)
    {
        intOp(ALU_XOR, dest, src, new Immediate(1));
    }

    /**
     * The processor takes the count modulo 32, as Java does. A variable count must be in CL.
     */
    private void shiftInt(int shift, Location dest, Location s1, Location s2)
    {
        load(EAX, s1, 0);
        if (s2 instanceof Immediate) {
            int count = ((Immediate) s2).getValue() & 0x1f;
            if (count != 0)
                cs.gen_shift(shift, EAX, count);
        } else if (s2 == ECX)
            cs.gen_shiftCL(shift, EAX);
        else {
            cs.gen_push(ECX);
            load(ECX, s2, 0);
            cs.gen_shiftCL(shift, EAX);
            cs.gen_pop(ECX);
        }
        store(dest, EAX, 0);
    }

    /**
     * The long shift helpers take the value and the count, masked to 0..63.
     */
    private void shiftLong(int helper, Location dest, Location s1, Location s2)
    {
        saveVolatile();
        if (s2 instanceof Immediate)
            cs.gen_pushImm(((Immediate) s2).getValue() & 0x3f);
        else {
            load(EAX, s2, 0);
            cs.gen_aluImm(ALU_AND, EAX, 0x3f);
            cs.gen_push(EAX);
        }
        pushValue(s1);
        callC(helper, 12);
        store(dest, EAX, 0);
        store(dest, EDX, 1);
        restoreVolatile();
    }

    public void shiftIntLeft(Location dest, Location s1, Location s2)
    {
        shiftInt(SHIFT_SHL, dest, s1, s2);
    }

    public void shiftLongLeft(Location dest, Location s1, Location s2)
    {
        shiftLong(LSHIFTLONG, dest, s1, s2);
    }

    public void shiftIntRight(Location dest, Location s1, Location s2)
    {
        shiftInt(SHIFT_SAR, dest, s1, s2);
    }

    public void shiftLongRight(Location dest, Location s1, Location s2)
    {
        shiftLong(RSHIFTLONG, dest, s1, s2);
    }

    public void shiftUnsignedIntRight(Location dest, Location s1, Location s2)
    {
        shiftInt(SHIFT_SHR, dest, s1, s2);
    }

    public void shiftUnsignedLongRight(Location dest, Location s1, Location s2)
    {
        shiftLong(RSHIFTULONG, dest, s1, s2);
    }

    public void andInt(Location dest, Location s1, Location s2)
    {
        intOp(ALU_AND, dest, s1, s2);
    }

    public void andLong(Location dest, Location s1, Location s2)
    {
        longOp(ALU_AND, ALU_AND, dest, s1, s2);
    }

    public void orInt(Location dest, Location s1, Location s2)
    {
        intOp(ALU_OR, dest, s1, s2);
    }

    public void orLong(Location dest, Location s1, Location s2)
    {
        longOp(ALU_OR, ALU_OR, dest, s1, s2);
    }

    public void xorInt(Location dest, Location s1, Location s2)
    {
        intOp(ALU_XOR, dest, s1, s2);
    }

    public void xorLong(Location dest, Location s1, Location s2)
    {
        longOp(ALU_XOR, ALU_XOR, dest, s1, s2);
    }

    /****************************************************************
     *
     * Floating point (x87, operands in memory)
     *
     **/

    /*
     * x87 opcodes: D9 single and DD double loads and stores (/0 fld, /3 fstp); D8 single and DC
     * double arithmetic (/0 add, /1 mul, /4 sub, /6 div).
     */
    private static final int FP_ADD = 0;
    private static final int FP_MUL = 1;
    private static final int FP_SUB = 4;
    private static final int FP_DIV = 6;

    private void fld(Location src, boolean dbl)
    {
        fld(src, dbl, 0);
    }

    /**
     * Push src on the x87 stack; depth values are already pushed above the FP register locals.
     */
    private void fld(Location src, boolean dbl, int depth)
    {
        if (isFPRegister(src)) {
            cs.gen_fpu(0xd9c0 + ((Register) src).getNumber() + depth);
            return;
        }
        RegisterOffset s = slot(src);
        cs.gen_fpu(dbl ? 0xdd : 0xd9, 0, s.baseRegister, s.byteOffset);
    }

    /**
     * Store ST0 and pop it. An unused destination just pops.
     */
    private void fstp(Location dst, boolean dbl)
    {
        if (dst == null || dst instanceof UnusedLocation) {
            cs.gen_fpu(0xddd8);
            return;
        }
        if (isFPRegister(dst)) {
            cs.gen_fpu(0xddd8 + ((Register) dst).getNumber() + 1);
            return;
        }
        RegisterOffset d = slot(dst);
        cs.gen_fpu(dbl ? 0xdd : 0xd9, 3, d.baseRegister, d.byteOffset);
    }

    private void fpOp(int op, boolean dbl, Location dest, Location s1, Location s2)
    {
        fld(s1, dbl);
        if (isFPRegister(s2))
            // st(0) op st(i), with FPi one deeper for the value pushed
            cs.gen_fpu(0xd8c0 + (op << 3) + ((Register) s2).getNumber() + 1);
        else {
            RegisterOffset s = slot(s2);
            cs.gen_fpu(dbl ? 0xdc : 0xd8, op, s.baseRegister, s.byteOffset);
        }
        fstp(dest, dbl);
    }

    /**
     * The remainder helpers return their result in ST0.
     */
    private void fpRem(int helper, boolean dbl, Location dest, Location s1, Location s2)
    {
        saveVolatile();
        pushFP(s2, dbl);
        pushFP(s1, dbl);
        callC(helper, dbl ? 16 : 8);
        restoreVolatile(true);
        fstp(dest, dbl);
    }

    public void addFloat(Location dest, Location s1, Location s2)
    {
        fpOp(FP_ADD, false, dest, s1, s2);
    }

    public void addDouble(Location dest, Location s1, Location s2)
    {
        fpOp(FP_ADD, true, dest, s1, s2);
    }

    public void subFloat(Location dest, Location s1, Location s2)
    {
        fpOp(FP_SUB, false, dest, s1, s2);
    }

    public void subDouble(Location dest, Location s1, Location s2)
    {
        fpOp(FP_SUB, true, dest, s1, s2);
    }

    public void mulFloat(Location dest, Location s1, Location s2)
    {
        fpOp(FP_MUL, false, dest, s1, s2);
    }

    public void mulDouble(Location dest, Location s1, Location s2)
    {
        fpOp(FP_MUL, true, dest, s1, s2);
    }

    public void divFloat(Location dest, Location s1, Location s2)
    {
        fpOp(FP_DIV, false, dest, s1, s2);
    }

    public void divDouble(Location dest, Location s1, Location s2)
    {
        fpOp(FP_DIV, true, dest, s1, s2);
    }

    public void remFloat(Location dest, Location s1, Location s2)
    {
        fpRem(REMFLOAT, false, dest, s1, s2);
    }

    public void remDouble(Location dest, Location s1, Location s2)
    {
        fpRem(REMDOUBLE, true, dest, s1, s2);
    }

    public void negFloat(Location dest, Location src)
    {
        fld(src, false);
        cs.gen_fpu(0xd9e0);
        fstp(dest, false);
    }

    public void negDouble(Location dest, Location src)
    {
        fld(src, true);
        cs.gen_fpu(0xd9e0);
        fstp(dest, true);
    }

    /****************************************************************
     *
     * Conversions
     *
     **/

    public void convertIntToLong(Location dest, Location src)
    {
        load(EAX, src, 0);
        cs.gen_mov(ESI, EAX);
        cs.gen_shift(SHIFT_SAR, ESI, 31);
        store(dest, EAX, 0);
        store(dest, ESI, 1);
    }

    /**
     * fild reads memory, so a register or literal is pushed first.
     */
    private void fildInt(Location src)
    {
        if (src instanceof RegisterOffset) {
            RegisterOffset s = (RegisterOffset) src;
            cs.gen_fpu(0xdb, 0, s.baseRegister, s.byteOffset);
        } else {
            push(src, 0);
            cs.gen_fpu(0xdb, 0, ESP, 0);
            cs.gen_pop(ESI);
        }
    }

    private void fildLong(Location src)
    {
        if (src instanceof RegisterOffset) {
            RegisterOffset s = (RegisterOffset) src;
            cs.gen_fpu(0xdf, 5, s.baseRegister, s.byteOffset);
        } else {
            pushValue(src);
            cs.gen_fpu(0xdf, 5, ESP, 0);
            cs.gen_aluImm(ALU_ADD, ESP, 8);
        }
    }

    public void convertIntToFloat(Location dest, Location src)
    {
        fildInt(src);
        fstp(dest, false);
    }

    public void convertIntToDouble(Location dest, Location src)
    {
        fildInt(src);
        fstp(dest, true);
    }

    public void convertLongToInt(Location dest, Location src)
    {
        load(EAX, src, 0);
        store(dest, EAX, 0);
    }

    public void convertLongToFloat(Location dest, Location src)
    {
        fildLong(src);
        fstp(dest, false);
    }

    public void convertLongToDouble(Location dest, Location src)
    {
        fildLong(src);
        fstp(dest, true);
    }

    public void convertFloatToInt(Location dest, Location src)
    {
        saveVolatile();
        pushFP(src, false);
        callC(CONVERTFLOATTOINT, 4);
        restoreVolatile();
        store(dest, EAX, 0);
    }

    /**
     * Widening to double is exact, so the double-to-long helper serves.
     */
    public void convertFloatToLong(Location dest, Location src)
    {
        saveVolatile();
        cs.gen_aluImm(ALU_SUB, ESP, 8);
        fld(src, false);
        cs.gen_fpu(0xdd, 3, ESP, 0);
        callC(CONVERTDOUBLETOLONG, 8);
        store(dest, EAX, 0);
        store(dest, EDX, 1);
        restoreVolatile();
    }

    public void convertFloatToDouble(Location dest, Location src)
    {
        fld(src, false);
        fstp(dest, true);
    }

    /**
     * The double-to-long helper, then clamped to the int range: a long that is not a
     * sign-extended int becomes MAX_VALUE or MIN_VALUE by its sign. NaN gives 0 from the helper.
     */
    public void convertDoubleToInt(Location dest, Location src)
    {
        CodeLabel done = cs.allocateLabel("d2i", true);

        saveVolatile();
        pushFP(src, true);
        callC(CONVERTDOUBLETOLONG, 8);
        cs.gen_mov(ESI, EAX);
        cs.gen_shift(SHIFT_SAR, ESI, 31);
        cs.gen_alu(ALU_CMP, ESI, EDX);
        cs.gen_jcc(CC_E, done);
        cs.gen_movImm(EAX, Integer.MAX_VALUE);
        cs.gen_aluImm(ALU_CMP, EDX, 0);
        cs.gen_jcc(CC_GE, done);
        cs.gen_movImm(EAX, Integer.MIN_VALUE);
        cs.affixHere(done);
        restoreVolatile();
        store(dest, EAX, 0);
    }

    public void convertDoubleToLong(Location dest, Location src)
    {
        saveVolatile();
        pushFP(src, true);
        callC(CONVERTDOUBLETOLONG, 8);
        store(dest, EAX, 0);
        store(dest, EDX, 1);
        restoreVolatile();
    }

    public void convertDoubleToFloat(Location dest, Location src)
    {
        fld(src, true);
        fstp(dest, false);
    }

    /**
     * Shifting left and then arithmetically right by 24 keeps the low 8 bits, sign-extended.
     */
    public void convertIntToByte(Location dest, Location src)
    {
        load(EAX, src, 0);
        cs.gen_shift(SHIFT_SHL, EAX, 24);
        cs.gen_shift(SHIFT_SAR, EAX, 24);
        store(dest, EAX, 0);
    }

    public void convertIntToChar(Location dest, Location src)
    {
        load(EAX, src, 0);
        cs.gen_aluImm(ALU_AND, EAX, 0xffff);
        store(dest, EAX, 0);
    }

    public void convertIntToShort(Location dest, Location src)
    {
        load(EAX, src, 0);
        cs.gen_shift(SHIFT_SHL, EAX, 16);
        cs.gen_shift(SHIFT_SAR, EAX, 16);
        store(dest, EAX, 0);
    }

    /****************************************************************
     *
     * Conditional branches
     *
     **/

    /**
     * Compare v1 with v2 and jump on the condition code cc.
     */
    private void compareInt(Location v1, Location v2, int cc, Label dest)
    {
        Register a;

        if (isRegister(v1))
            a = (Register) v1;
        else {
            load(EAX, v1, 0);
            a = EAX;
        }
        alu(ALU_CMP, a, v2, 0);
        cs.gen_jcc(cc, (CodeLabel) dest);
    }

    private static final Immediate ZERO = new Immediate(0);
    private static final ImmediateLong LONG_ZERO = new ImmediateLong(0);

    /**
     * Equality compares both words together. An ordering compares the high words signed and,
     * when they are equal, the low words unsigned (lowCC).
     */
    private void compareLong(Location v1, Location v2, int cc, int lowCC, Label dest)
    {
        CodeLabel d = (CodeLabel) dest;

        if (cc == CC_E || cc == CC_NE) {
            load(EAX, v1, 0);
            alu(ALU_XOR, EAX, v2, 0);
            load(ESI, v1, 1);
            alu(ALU_XOR, ESI, v2, 1);
            cs.gen_alu(ALU_OR, EAX, ESI);
            cs.gen_jcc(cc, d);
            return;
        }

        CodeLabel skip = cs.allocateLabel("longCompare", true);
        boolean less = (cc == CC_L || cc == CC_LE);

        load(ESI, v1, 1);
        alu(ALU_CMP, ESI, v2, 1);
        cs.gen_jcc(less ? CC_L : CC_G, d);
        cs.gen_jcc(less ? CC_G : CC_L, skip);
        load(EAX, v1, 0);
        alu(ALU_CMP, EAX, v2, 0);
        cs.gen_jcc(lowCC, d);
        cs.affixHere(skip);
    }

    public void ifIntEqualZeroJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_E, dest);
    }

    public void ifIntNotEqualZeroJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_NE, dest);
    }

    public void ifIntLessThanZeroJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_L, dest);
    }

    public void ifIntGreaterThanOrEqualZeroJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_GE, dest);
    }

    public void ifIntGreaterThanZeroJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_G, dest);
    }

    public void ifIntLessThanOrEqualZeroJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_LE, dest);
    }

    public void ifIntEqualJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_E, dest);
    }

    public void ifIntNotEqualJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_NE, dest);
    }

    public void ifIntLessThanJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_L, dest);
    }

    public void ifIntGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_GE, dest);
    }

    public void ifIntGreaterThanJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_G, dest);
    }

    public void ifIntLessThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_LE, dest);
    }

    /**
     * An index is in bounds when 0 <= v1 < v2, which is v1 < v2 taken unsigned.
     */
    public void ifIntInBoundsJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_B, dest);
    }

    public void ifIntNotInBoundsJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_AE, dest);
    }

    public void ifLongEqualZeroJump(Location value, Label dest)
    {
        compareLong(value, LONG_ZERO, CC_E, CC_E, dest);
    }

    public void ifLongNotEqualZeroJump(Location value, Label dest)
    {
        compareLong(value, LONG_ZERO, CC_NE, CC_NE, dest);
    }

    public void ifLongLessThanZeroJump(Location value, Label dest)
    {
        compareLong(value, LONG_ZERO, CC_L, CC_B, dest);
    }

    public void ifLongGreaterThanOrEqualZeroJump(Location value, Label dest)
    {
        compareLong(value, LONG_ZERO, CC_GE, CC_AE, dest);
    }

    public void ifLongGreaterThanZeroJump(Location value, Label dest)
    {
        compareLong(value, LONG_ZERO, CC_G, CC_A, dest);
    }

    public void ifLongLessThanOrEqualZeroJump(Location value, Label dest)
    {
        compareLong(value, LONG_ZERO, CC_LE, CC_BE, dest);
    }

    public void ifLongEqualJump(Location v1, Location v2, Label dest)
    {
        compareLong(v1, v2, CC_E, CC_E, dest);
    }

    public void ifLongNotEqualJump(Location v1, Location v2, Label dest)
    {
        compareLong(v1, v2, CC_NE, CC_NE, dest);
    }

    public void ifLongLessThanJump(Location v1, Location v2, Label dest)
    {
        compareLong(v1, v2, CC_L, CC_B, dest);
    }

    public void ifLongGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        compareLong(v1, v2, CC_GE, CC_AE, dest);
    }

    public void ifLongGreaterThanJump(Location v1, Location v2, Label dest)
    {
        compareLong(v1, v2, CC_G, CC_A, dest);
    }

    public void ifLongLessThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        compareLong(v1, v2, CC_LE, CC_BE, dest);
    }

    /**
     * fld v2, fld v1, fcompp, fnstsw ax, sahf: CF is v1 < v2, ZF v1 == v2, and an unordered
     * pair (NaN) sets CF, ZF and PF together.
     */
    private void compareFP(Location v1, Location v2, boolean dbl)
    {
        fld(v2, dbl, 0);
        fld(v1, dbl, 1);
        cs.gen_fpu(0xded9);
        cs.gen_fpu(0xdfe0);
        cs.appendByte(0x9e);
    }

    /**
     * The if-forms never jump on NaN: PF skips the test. The unless-forms jump whenever the
     * relation is false, NaN included: PF goes straight to dest.
     */
    private void ifFP(Location v1, Location v2, boolean dbl, int cc, Label dest)
    {
        compareFP(v1, v2, dbl);
        if (cc == CC_A)
            // A greater-than needs CF and ZF clear, which NaN never gives.
            cs.gen_jcc(cc, (CodeLabel) dest);
        else {
            CodeLabel skip = cs.allocateLabel("unordered", true);
            cs.gen_jcc(CC_P, skip);
            cs.gen_jcc(cc, (CodeLabel) dest);
            cs.affixHere(skip);
        }
    }

    private void unlessFP(Location v1, Location v2, boolean dbl, int cc, Label dest)
    {
        compareFP(v1, v2, dbl);
        if (cc != CC_BE)
            cs.gen_jcc(CC_P, (CodeLabel) dest);
        // Not greater-than is CF or ZF set, which NaN gives.
        cs.gen_jcc(cc, (CodeLabel) dest);
    }

    public void ifFloatEqualJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, false, CC_E, dest);
    }

    public void unlessFloatEqualJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, false, CC_NE, dest);
    }

    public void ifFloatLessThanJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, false, CC_B, dest);
    }

    public void unlessFloatLessThanJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, false, CC_AE, dest);
    }

    public void ifFloatLessThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, false, CC_BE, dest);
    }

    public void unlessFloatLessThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, false, CC_A, dest);
    }

    public void ifFloatGreaterThanJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, false, CC_A, dest);
    }

    public void unlessFloatGreaterThanJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, false, CC_BE, dest);
    }

    public void ifFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, false, CC_AE, dest);
    }

    public void unlessFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, false, CC_B, dest);
    }

    public void ifDoubleEqualJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, true, CC_E, dest);
    }

    public void unlessDoubleEqualJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, true, CC_NE, dest);
    }

    public void ifDoubleLessThanJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, true, CC_B, dest);
    }

    public void unlessDoubleLessThanJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, true, CC_AE, dest);
    }

    public void ifDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, true, CC_BE, dest);
    }

    public void unlessDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, true, CC_A, dest);
    }

    public void ifDoubleGreaterThanJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, true, CC_A, dest);
    }

    public void unlessDoubleGreaterThanJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, true, CC_BE, dest);
    }

    public void ifDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        ifFP(v1, v2, true, CC_AE, dest);
    }

    public void unlessDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest)
    {
        unlessFP(v1, v2, true, CC_B, dest);
    }

    public void ifRefEqualJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_E, dest);
    }

    public void ifRefNotEqualJump(Location v1, Location v2, Label dest)
    {
        compareInt(v1, v2, CC_NE, dest);
    }

    public void ifRefEqualNullJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_E, dest);
    }

    public void ifRefNotEqualNullJump(Location value, Label dest)
    {
        compareInt(value, ZERO, CC_NE, dest);
    }

    /**
     * is_instance_of(handle, class, ee) answers for classes and interfaces alike.
     */
    private void instanceOf(Location object, int cc, Label dest)
    {
        saveVolatile();
        pushEE();
        cs.gen_push(EAX);
        push(object, 0);
        callC(LV_IS_INSTANCE_OF, 12);
        restoreVolatile();
        cs.gen_test(EAX, EAX);
        cs.gen_jcc(cc, (CodeLabel) dest);
    }

    public void ifInstanceOfJump(Location value, ReferenceType type,
                                 ConstantPoolReference reference, Label dest)
    {
        resolveConstantPoolEntry(maybeMetaobject(type), reference, false);
        instanceOf(value, CC_NE, dest);
    }

    public void ifNotInstanceOfJump(Location value, ReferenceType type,
                                    ConstantPoolReference reference, Label dest)
    {
        resolveConstantPoolEntry(maybeMetaobject(type), reference, false);
        instanceOf(value, CC_E, dest);
    }

    public void ifInstanceOfDynamicJump(Location object, Location clazz, Label dest)
    {
        load(EAX, clazz, 0);
        instanceOf(object, CC_NE, dest);
    }

    public void ifNotInstanceOfDynamicJump(Location object, Location clazz, Label dest)
    {
        load(EAX, clazz, 0);
        instanceOf(object, CC_E, dest);
    }

    /****************************************************************
     *
     * Constant-pool resolution
     *
     **/

    /**
     * Leave the resolved constant-pool entry in EAX. An entry of a class that needs deferred
     * resolution goes through a field fixup block: the VM fills its first word with the resolver,
     * which is called with the block and the owner class. With allowNullResult the resolver may
     * give 0 instead of raising the error.
     */
    private void resolveConstantPoolEntry(Metaobject metaobject, ConstantPoolReference pref,
                                          boolean allowNullResult)
    {
        boolean dynamic = false;
        Metaclass owner = pref.getOwner();
        int cpIndex = pref.getIndex();

        if (metaobject != null) {
            // A loader failure while asking is treated as needing deferred resolution.
            try {
                dynamic = metaobject.getDefiningClass().requiresDeferredResolution();
            } catch (MetaclassLoaderException ex) {
                dynamic = true;
            }
        }
        if (!dynamic) {
            cs.gen_movMember(EAX, owner.getName(), cpIndex);
            return;
        }

        // The owner class into ESI: the class entry of its own pool, or resolved in turn through
        // the pool it is referred from.
        if (pref.isDirect()) {
            int self = -1;
            try {
                self = owner.getPoolIndex(owner);
            } catch (MetaclassLoaderException ex) {
            }
            if (self > 0)
                cs.gen_movMember(ESI, owner.getName(), self);
            else
                cs.gen_movImm(ESI, CLASSOBJECT, 0);
        } else {
            resolveConstantPoolEntry(owner, pref.getOwnerReference(), false);
            cs.gen_mov(ESI, EAX);
        }

        CodeLabel block = cs.allocateFieldFixupBlockHere(owner.getName().replace('.', '/'),
                                                         cpIndex, allowNullResult);
        saveVolatile();
        cs.gen_movAddress(EAX, block);
        cs.gen_push(ESI);
        cs.gen_push(EAX);
        spillFP(8);
        cs.gen_call(EAX, 0);
        cs.gen_aluImm(ALU_ADD, ESP, 8);
        restoreVolatile();
    }

    /****************************************************************
     *
     * Fields
     *
     **/

    private static int fieldWords(Field field, String what)
    {
        try {
            JavaType type = field.getType();
            return (type.isLongType() || type.isDoubleType()) ? 2 : 1;
        } catch (MetaclassLoaderException x) {
            throw new CodeGenerationException(what + ": couldn't get field type");
        }
    }

    /**
     * Fields are kept in 4-byte words, and longs and doubles in two.
     */
    private void loadFrom(Location dst, Register base, int offset, int words)
    {
        if (isFPRegister(dst)) {
            cs.gen_fpu(words == 2 ? 0xdd : 0xd9, 0, base, offset);
            fstp(dst, words == 2);
            return;
        }
        if (words == 1 && isRegister(dst)) {
            cs.gen_load((Register) dst, base, offset);
            return;
        }
        for (int half = 0; half < words; half++) {
            cs.gen_load(EAX, base, offset + 4 * half);
            store(dst, EAX, half);
        }
    }

    private void storeTo(Register base, int offset, int words, Location value)
    {
        if (isFPRegister(value)) {
            fld(value, words == 2, 0);
            cs.gen_fpu(words == 2 ? 0xdd : 0xd9, 3, base, offset);
            return;
        }
        for (int half = 0; half < words; half++) {
            if (isImmediate(value))
                cs.gen_storeImm(base, offset + 4 * half, immediateWord(value, half));
            else if (isRegister(value))
                cs.gen_store(base, offset + 4 * half, (Register) value);
            else {
                load(EAX, value, half);
                cs.gen_store(base, offset + 4 * half, EAX);
            }
        }
    }

    /**
     * The resolved entry of a static field is the address of its value.
     */
    public void putStatic(Field field, ConstantPoolReference reference, Location value)
    {
        resolveConstantPoolEntry(field, reference, false);
        cs.gen_mov(ESI, EAX);
        storeTo(ESI, 0, fieldWords(field, "putStatic"), value);
    }

    public void getStatic(Location dst, Field field, ConstantPoolReference reference)
    {
        resolveConstantPoolEntry(field, reference, false);
        cs.gen_mov(ESI, EAX);
        loadFrom(dst, ESI, 0, fieldWords(field, "getStatic"));
    }

    /**
     * The object is the body pointer (the flowgraph dereferences the handle first).
     */
    public void putField(Location object, Field field, ConstantPoolReference reference,
                         Location value)
    {
        storeTo(pointer(object), getFieldOffset(field), fieldWords(field, "putField"), value);
    }

    public void getField(Location dst, Field field, ConstantPoolReference reference,
                         Location object)
    {
        loadFrom(dst, pointer(object), getFieldOffset(field), fieldWords(field, "getField"));
    }

    /****************************************************************
     *
     * Arrays
     *
     **/

    /**
     * The length is the method-table word of the handle shifted right past the flag bits.
     */
    public void arrayLength(Location dst, Location array)
    {
        cs.gen_load(EAX, pointer(array), HANDLE_METHODS);
        cs.gen_shift(SHIFT_SHR, EAX, METHOD_FLAG_BITS);
        store(dst, EAX, 0);
    }

    /**
     * newArray keeps the element class of a reference array in the word just past its last
     * element.
     */
    public void getArrayElementClass(Location dst, Location array)
    {
        Register handle = pointer(array);

        cs.gen_load(EAX, handle, HANDLE_METHODS);
        cs.gen_shift(SHIFT_SHR, EAX, METHOD_FLAG_BITS);
        cs.gen_load(ESI, handle, HANDLE_OBJ);
        cs.op_rx(0x8b, EAX.getNumber(), ESI, EAX, 2, 0);
        store(dst, EAX, 0);
    }

    /**
     * log2 of the element size: byte and boolean 1, char and short 2, long and double 8, the
     * rest (int, float, reference handles) 4.
     */
    private static int elementShift(JavaType type)
    {
        if (type.isByteType() || type.isBooleanType())
            return 0;
        if (type.isShortType() || type.isCharType())
            return 1;
        if (type.isLongType() || type.isDoubleType())
            return 3;
        return 2;
    }

    /**
     * ESI = the address of the element (the array is the body pointer).
     */
    private void elementAddress(Location array, Location index, int shift)
    {
        Register base = pointer(array);

        load(EAX, index, 0);
        cs.gen_lea(ESI, base, EAX, shift, 0);
    }

    public void arrayLoad(Location dst, Location array, JavaType type, Location index)
    {
        int shift = elementShift(type);

        elementAddress(array, index, shift);
        if (shift == 3) {
            loadFrom(dst, ESI, 0, 2);
            return;
        }
        if (shift == 2) {
            loadFrom(dst, ESI, 0, 1);
            return;
        }
        // movzx, then sign extension by shifts for byte and short
        cs.op_rm(shift == 0 ? 0x0fb6 : 0x0fb7, EAX.getNumber(), ESI, 0);
        if (type.isByteType()) {
            cs.gen_shift(SHIFT_SHL, EAX, 24);
            cs.gen_shift(SHIFT_SAR, EAX, 24);
        } else if (type.isShortType()) {
            cs.gen_shift(SHIFT_SHL, EAX, 16);
            cs.gen_shift(SHIFT_SAR, EAX, 16);
        }
        store(dst, EAX, 0);
    }

    public void arrayStore(Location array, JavaType type, Location index, Location value)
    {
        int shift = elementShift(type);

        elementAddress(array, index, shift);
        if (shift >= 2) {
            storeTo(ESI, 0, shift == 3 ? 2 : 1, value);
            return;
        }
        load(EAX, value, 0);
        if (shift == 0)
            cs.op_rm(0x88, EAX.getNumber(), ESI, 0);
        else {
            cs.appendByte(0x66);
            cs.op_rm(0x89, EAX.getNumber(), ESI, 0);
        }
    }

    /****************************************************************
     *
     * Object and array construction
     *
     **/

    public void newObject(Location dest, Metaclass clazz, ConstantPoolReference reference,
                          Label successLabel, Label exceptionLabel,
                          boolean fallThroughOnSuccess)
    {
        // Resolve the class; a failed resolution gives 0 and goes to the handler.
        resolveConstantPoolEntry(clazz, reference, true);
        cs.gen_test(EAX, EAX);
        cs.gen_jcc(CC_E, exceptionTarget(exceptionLabel));

        // With an unused dest the object is not allocated.
        if (!(dest instanceof UnusedLocation)) {
            // newobject(class, pc, ee) gives the handle, or 0 with an exception pending.
            saveVolatile();
            pushEE();
            cs.gen_pushImm(0);
            cs.gen_push(EAX);
            callC(LV_NEWOBJECT, 12);
            restoreVolatile();
            cs.gen_test(EAX, EAX);
            cs.gen_jcc(CC_E, exceptionTarget(exceptionLabel));
            store(dest, EAX, 0);
        }
        success(successLabel, fallThroughOnSuccess);
    }

    public void newArray(Location dest, ArrayType type, ConstantPoolReference reference,
                         Location count, Label successLabel, Label exceptionLabel,
                         boolean fallThroughOnSuccess)
    {
        JavaType elementType = type.getElementType();
        int atype = 2;
        int index = (reference != null) ? reference.getIndex() : 0;

        // References are 4-byte handles, allocated with atype 2.
        if (elementType instanceof PrimitiveType)
            atype = ((PrimitiveType) elementType).getArrayTypeTag();

        // __redshift_ArrayAlloc(atype, count) gives the handle, or 0.
        saveVolatile();
        push(count, 0);
        cs.gen_pushImm(atype);
        callC(ARRAYALLOC, 8);
        restoreVolatile();
        cs.gen_test(EAX, EAX);
        cs.gen_jcc(CC_E, exceptionTarget(exceptionLabel));

        // Pool index 0 is never a valid entry, so it means "no reference". Otherwise the resolved
        // element class is stored just past the last element, where getArrayElementClass reads it.
        if (index != 0) {
            cs.gen_push(EAX);
            resolveConstantPoolEntry(maybeMetaobject(type), reference, false);
            cs.gen_push(EAX);
            cs.gen_load(EAX, ESP, 4);
            cs.gen_load(ESI, EAX, HANDLE_OBJ);
            load(EAX, count, 0);
            cs.gen_lea(ESI, ESI, EAX, 2, 0);
            cs.gen_pop(EAX);
            cs.gen_store(ESI, 0, EAX);
            cs.gen_pop(EAX);
        }
        store(dest, EAX, 0);
        success(successLabel, fallThroughOnSuccess);
    }

    /**
     * __redshift_MultiArrayAlloc(dimensions, class, sizes) takes the sizes as an array of words,
     * built on the stack.
     */
    public void multiNewArray(Location dest, ArrayType type, ConstantPoolReference reference,
                              Location[] dims, Label successLabel, Label exceptionLabel,
                              boolean fallThroughOnSuccess)
    {
        resolveConstantPoolEntry(maybeMetaobject(type), reference, false);
        saveVolatile();
        for (int i = dims.length - 1; i >= 0; i--)
            push(dims[i], 0);
        cs.gen_mov(ESI, ESP);
        cs.gen_push(ESI);
        cs.gen_push(EAX);
        cs.gen_pushImm(dims.length);
        callC(MULTIARRAYALLOC, 12 + 4 * dims.length);
        restoreVolatile();
        cs.gen_test(EAX, EAX);
        cs.gen_jcc(CC_E, exceptionTarget(exceptionLabel));
        store(dest, EAX, 0);
        success(successLabel, fallThroughOnSuccess);
    }

    /****************************************************************
     *
     * Method invocation
     *
     **/

    private static final int VIRTUAL = 0;
    private static final int INTERFACE = 1;
    private static final int DIRECT = 2;

    private void invoke(int kind, Location dst, Location object, Method method,
                        ConstantPoolReference reference, Location[] args,
                        Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess)
    {
        JavaType returnType;
        JavaType[] paramTypes;

        try {
            returnType = method.getReturnType();
            paramTypes = method.getParameterTypes();
        } catch (MetaclassLoaderException e) {
            throw new CodeGenerationException("invoke: couldn't get method info");
        }

        saveVolatile();
        int argBytes = 4;
        for (int i = args.length - 1; i >= 0; i--) {
            boolean dbl = paramTypes[i].isDoubleType();
            if (paramTypes[i].isFloatType() || dbl)
                pushFP(args[i], dbl);
            else
                pushValue(args[i]);
            argBytes += 4 * paramTypes[i].vmWords();
        }
        if (object != null) {
            push(object, 0);
            argBytes += 4;
        }
        pushEE();
        // The callee pops the arguments, so the FP register locals go above them now.
        spillFP(argBytes);

        // The methodblock into EAX.
        if (kind == VIRTUAL) {
            // The method table is the second word of the handle; an array has no method table
            // there (the word has flag bits set), and takes java.lang.Object's.
            load(EAX, object, 0);
            cs.gen_load(EAX, EAX, HANDLE_METHODS);
            if (method.getDefiningClass().getName().equals("java.lang.Object")) {
                CodeLabel isObject = cs.allocateLabel("objectMethods", true);
                cs.gen_mov(ESI, EAX);
                cs.gen_aluImm(ALU_AND, ESI, FLAG_MASK);
                cs.gen_jcc(CC_E, isObject);
                cs.gen_movImm(EAX, OBJECTMETHODS, 0);
                cs.gen_load(EAX, EAX, CLASS_METHODTABLE);
                cs.affixHere(isObject);
            }
            cs.gen_load(EAX, EAX, METHODTABLE_METHODS + 4 * method.getMethodTableIndex());
        } else if (kind == INTERFACE) {
            // findinterface(object, interface method, cache slot, ee) gives the implementing
            // methodblock.
            resolveConstantPoolEntry(method, reference, false);
            pushEE();
            cs.gen_pushAddress(cs.allocateAddrZeroSlot());
            cs.gen_push(EAX);
            push(object, 0);
            callC(FINDINTERFACE, 16);
        } else
            resolveConstantPoolEntry(method, reference, false);

        cs.gen_call(EAX, MB_INVOKER);

        boolean fp = returnType.isFloatType() || returnType.isDoubleType();
        if (returnType.isLongType()) {
            store(dst, EAX, 0);
            store(dst, EDX, 1);
        }
        if (fpState != 0 && saveLevel == 1) {
            // There is no FP result when an exception is pending, so that path reloads the FP
            // register locals by itself.
            CodeLabel thrown = cs.allocateLabel("thrown", true);
            CodeLabel returned = cs.allocateLabel("returned", true);

            checkPendingException(thrown);
            restoreVolatile(fp);
            cs.gen_jump(returned);
            cs.affixHere(thrown);
            fpState = 2;
            saveLevel = 1;
            restoreVolatile(false);
            cs.gen_jump(exceptionTarget(exceptionLabel));
            cs.affixHere(returned);
        } else {
            restoreVolatile();
            checkPendingException(exceptionLabel);
        }
        if (fp)
            fstp(dst, returnType.isDoubleType());
        else if (!returnType.isVoidType() && !returnType.isLongType())
            store(dst, EAX, 0);
        success(successLabel, fallThroughOnSuccess);
    }

    public void invokeVirtual(Location dst, Location object, Method method,
                              ConstantPoolReference reference, Location[] args,
                              Label successLabel, Label exceptionLabel,
                              boolean fallThroughOnSuccess)
    {
        invoke(VIRTUAL, dst, object, method, reference, args, successLabel, exceptionLabel,
               fallThroughOnSuccess);
    }

    public void invokeInterface(Location dst, Location object, Method method,
                                ConstantPoolReference reference, Location[] args,
                                Label successLabel, Label exceptionLabel,
                                boolean fallThroughOnSuccess)
    {
        invoke(INTERFACE, dst, object, method, reference, args, successLabel, exceptionLabel,
               fallThroughOnSuccess);
    }

    public void invokeDirect(Location dst, Location object, Method method,
                             ConstantPoolReference reference, Location[] args,
                             Label successLabel, Label exceptionLabel,
                             boolean fallThroughOnSuccess)
    {
        invoke(DIRECT, dst, object, method, reference, args, successLabel, exceptionLabel,
               fallThroughOnSuccess);
    }

    public void invokeStatic(Location dst, Method method, ConstantPoolReference reference,
                             Location[] args, Label successLabel, Label exceptionLabel,
                             boolean fallThroughOnSuccess)
    {
        invoke(DIRECT, dst, null, method, reference, args, successLabel, exceptionLabel,
               fallThroughOnSuccess);
    }

    /**
     * Resolving the class runs its initializer; a failure gives 0.
     */
    public void initializeClass(Metaclass clazz, ConstantPoolReference reference,
                                Label successLabel, Label exceptionLabel,
                                boolean fallThroughOnSuccess)
    {
        resolveConstantPoolEntry(clazz, reference, true);
        cs.gen_test(EAX, EAX);
        cs.gen_jcc(CC_E, exceptionTarget(exceptionLabel));
        success(successLabel, fallThroughOnSuccess);
    }

    /****************************************************************
     *
     * Monitors and exceptions
     *
     **/

    public void enterMonitor(Location handle)
    {
        saveVolatile();
        push(handle, 0);
        callC(LV_MONITORENTER, 4);
        restoreVolatile();
    }

    public void exitMonitor(Location handle)
    {
        saveVolatile();
        push(handle, 0);
        callC(LV_MONITOREXIT, 4);
        restoreVolatile();
    }

    /**
     * setThrowObject(ee, exception) makes it pending; the method then leaves by exitThrown.
     */
    public void throwAndExit(Location exception)
    {
        // Only the FP register locals need keeping: the method is leaving.
        boolean keepFP = fpLive && fpLocals() > 0;
        if (keepFP)
            saveVolatile();
        push(exception, 0);
        pushEE();
        callC(SETTHROWOBJECT, 8);
        if (keepFP)
            restoreVolatile();
        cs.gen_jump(cs.exitThrown);
    }

    /**
     * Retrieves the pending exception and clears it.
     */
    public void getPendingException(Location dst)
    {
        load(ESI, frame.cstackEE, 0);
        cs.gen_storeImm(ESI, EE_EXCEPTION_KIND, 0);
        cs.gen_load(EAX, ESI, EE_EXCEPTION);
        store(dst, EAX, 0);
    }

    /**
     * getKnownExcept(ee, code) builds an exception the compiler knows by code 0 to 5.
     */
    public void loadKnownException(Location dst, Metaclass exceptionType)
    {
        String exceptionName = exceptionType.toString();
        int code;

        if (exceptionName.equals("java.lang.ArithmeticException"))
            code = ARITHEXC;
        else if (exceptionName.equals("java.lang.ArrayIndexOutOfBoundsException"))
            code = ARRAYEXC;
        else if (exceptionName.equals("java.lang.ClassCastException"))
            code = CLASSCASTEXC;
        else if (exceptionName.equals("java.lang.NegativeArraySizeException"))
            code = NEGARRAYEXC;
        else if (exceptionName.equals("java.lang.NullPointerException"))
            code = NULLPOINTEXC;
        else if (exceptionName.equals("java.lang.ArrayStoreException"))
            code = ARRAYSTOREEXC;
        else
            throw new CodeGenerationException("loadKnownException: "
                + exceptionType + " isn't known by the compiler");

        saveVolatile();
        cs.gen_pushImm(code);
        pushEE();
        callC(GETKNOWNXCEPT, 8);
        restoreVolatile();
        store(dst, EAX, 0);
    }

    /****************************************************************
     *
     * Switches
     *
     **/

    /**
     * Biased by lo, one unsigned compare checks both ends of the range; then an indirect jump
     * through a table of code offsets.
     */
    public void tableSwitch(Location select, int lo, Label[] dests, Label defaultDest)
    {
        CodeLabel table = cs.allocateAddrCodeConstant(0, dests, (CodeLabel) defaultDest);

        load(EAX, select, 0);
        if (lo != 0)
            cs.gen_aluImm(ALU_SUB, EAX, lo);
        cs.gen_aluImm(ALU_CMP, EAX, dests.length);
        cs.gen_jcc(CC_AE, (CodeLabel) defaultDest);
        cs.gen_movAddress(ESI, table);
        cs.gen_jumpIndexed(ESI, EAX);
    }

    /**
     * Values are tested in array order.
     */
    public void lookupSwitch(Location select, int[] vals, Label[] dests, Label defaultDest)
    {
        load(EAX, select, 0);
        for (int i = 0; i < vals.length; i++) {
            cs.gen_aluImm(ALU_CMP, EAX, vals[i]);
            cs.gen_jcc(CC_E, (CodeLabel) dests[i]);
        }
        cs.gen_jump((CodeLabel) defaultDest);
    }
}
