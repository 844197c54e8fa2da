package cysaren.machinecode.intel86;

import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;

/**
 * A code stream of 32-bit x86 code, with the assembler the emitter writes it through. Jumps and
 * calls to labels are rel32; references to constants are absolute words with a DATAREF fixup.
 */
public class Intel86CodeStream extends CodeStream implements x86Constants
{
    private Intel86Frame frame;

    /**
     * The shared exit for a pending exception: the exception stays in the ExecEnv and the caller
     * finds it there. The emitter places it before close().
     */
    public CodeLabel exitThrown;

    /**
     * Positions of forward references that take an absolute offset (data references) rather than
     * a rel32 displacement.
     */
    private Hashtable absoluteRefs = new Hashtable();

    public Intel86CodeStream(Intel86Frame frame, ProcessorInfo target)
      throws CodeGenerationException
    {
        super(true, target);
        this.frame = frame;
        this.isSynchronized = frame.getMethodProperties().isSynchronized;
        exitThrown = allocateLabel("exitThrown", true);
    }

    public MethodProperties getMethodProperties()
    {
        return frame.getMethodProperties();
    }

    /**
     * A rel32 gets the distance from the end of its word; a data reference gets the start of the
     * entry, which close() places 4 bytes before the label.
     */
    public int updateForwardRef(CodeLabel label, int refLocation, int labelOffset)
      throws CodeGenerationException
    {
        int value;

        if (absoluteRefs.remove(new Integer(refLocation)) != null)
            value = labelOffset - 4;
        else
            value = labelOffset - (refLocation + 4);
        setWord(refLocation, value);
        return value;
    }

    public boolean isCountingCycles()
    {
        return false;
    }

    public void gen_startCycleCounter(int counterId)
    {
    }

    public void gen_reportCycleCounter()
    {
    }

    /*
     * Encoding
     */

    /**
     * An opcode of one byte, or of two with 0x0F first (passed as 0x0Fxx).
     */
    private void opcode(int op)
    {
        if (op > 0xff)
            appendByte(op >> 8);
        appendByte(op);
    }

    /**
     * A ModR/M byte naming a register operand.
     */
    public void modrmReg(int reg, int rm)
    {
        appendByte(0xc0 | (reg << 3) | rm);
    }

    /**
     * A ModR/M (and SIB) naming [base+disp]. ESP as base needs a SIB byte, and EBP with no
     * displacement needs a disp8 of 0.
     */
    public void modrmMem(int reg, Register base, int disp)
    {
        int b = base.getNumber();
        int mod = (disp == 0 && b != 5) ? 0 : (fitsImm8(disp) ? 1 : 2);

        appendByte((mod << 6) | (reg << 3) | (b == 4 ? 4 : b));
        if (b == 4)
            appendByte(0x24);
        if (mod == 1)
            appendByte(disp);
        else if (mod == 2)
            appendWord(disp);
    }

    /**
     * A ModR/M and SIB naming [base+index*scale+disp], scale given as 0..3 (1, 2, 4, 8).
     */
    public void modrmIndexed(int reg, Register base, Register index, int scale, int disp)
    {
        int b = base.getNumber();
        int mod = (disp == 0 && b != 5) ? 0 : (fitsImm8(disp) ? 1 : 2);

        appendByte((mod << 6) | (reg << 3) | 4);
        appendByte((scale << 6) | (index.getNumber() << 3) | b);
        if (mod == 1)
            appendByte(disp);
        else if (mod == 2)
            appendWord(disp);
    }

    /**
     * A ModR/M naming the absolute word [disp32], whose value is fixed up by fixupType.
     */
    public void modrmAbsolute(int reg, int fixupType, int value)
    {
        appendByte((reg << 3) | 5);
        addFixupHere(fixupType);
        appendWord(value);
    }

    public void op_rr(int op, int reg, int rm)
    {
        opcode(op);
        modrmReg(reg, rm);
    }

    public void op_rm(int op, int reg, Register base, int disp)
    {
        opcode(op);
        modrmMem(reg, base, disp);
    }

    public void op_rx(int op, int reg, Register base, Register index, int scale, int disp)
    {
        opcode(op);
        modrmIndexed(reg, base, index, scale, disp);
    }

    /*
     * Instructions
     */

    /** mov r32, imm32 */
    public void gen_movImm(Register dst, int value)
    {
        appendByte(0xb8 + dst.getNumber());
        appendWord(value);
    }

    /** mov r32, imm32 with the immediate fixed up by fixupType */
    public void gen_movImm(Register dst, int fixupType, int value)
    {
        appendByte(0xb8 + dst.getNumber());
        addFixupHere(fixupType);
        appendWord(value);
    }

    /** mov r32, the resolved constant-pool entry poolIndex of className */
    public void gen_movMember(Register dst, String className, int poolIndex)
      throws CodeGenerationException
    {
        appendByte(0xb8 + dst.getNumber());
        addFixupHere(Integer.MIN_VALUE, className, poolIndex);
        appendWord(0);
    }

    /** mov r32, the address of a constant-table entry */
    public void gen_movAddress(Register dst, CodeLabel constant)
    {
        appendByte(0xb8 + dst.getNumber());
        dataRef(constant);
    }

    /** mov r32, r32 */
    public void gen_mov(Register dst, Register src)
    {
        if (dst != src)
            op_rr(0x8b, dst.getNumber(), src.getNumber());
    }

    /** mov r32, [base+disp] */
    public void gen_load(Register dst, Register base, int disp)
    {
        op_rm(0x8b, dst.getNumber(), base, disp);
    }

    /** mov [base+disp], r32 */
    public void gen_store(Register base, int disp, Register src)
    {
        op_rm(0x89, src.getNumber(), base, disp);
    }

    /** mov dword [base+disp], imm32 */
    public void gen_storeImm(Register base, int disp, int value)
    {
        op_rm(0xc7, 0, base, disp);
        appendWord(value);
    }

    /** lea r32, [base+index*scale+disp] */
    public void gen_lea(Register dst, Register base, Register index, int scale, int disp)
    {
        op_rx(0x8d, dst.getNumber(), base, index, scale, disp);
    }

    /** op r32, r32 for a group-1 operation */
    public void gen_alu(int alu, Register dst, Register src)
    {
        op_rr((alu << 3) | 3, dst.getNumber(), src.getNumber());
    }

    /** op r32, [base+disp] for a group-1 operation */
    public void gen_alu(int alu, Register dst, Register base, int disp)
    {
        op_rm((alu << 3) | 3, dst.getNumber(), base, disp);
    }

    /** op r32, imm for a group-1 operation (imm8 form when it fits) */
    public void gen_aluImm(int alu, Register dst, int value)
    {
        if (fitsImm8(value)) {
            op_rr(0x83, alu, dst.getNumber());
            appendByte(value);
        } else {
            op_rr(0x81, alu, dst.getNumber());
            appendWord(value);
        }
    }

    /** op dword [base+disp], imm for a group-1 operation */
    public void gen_aluImm(int alu, Register base, int disp, int value)
    {
        if (fitsImm8(value)) {
            op_rm(0x83, alu, base, disp);
            appendByte(value);
        } else {
            op_rm(0x81, alu, base, disp);
            appendWord(value);
        }
    }

    /** cmp dword [absolute], imm8, the word fixed up by fixupType */
    public void gen_cmpAbsolute(int fixupType, int value)
    {
        opcode(0x83);
        modrmAbsolute(ALU_CMP, fixupType, 0);
        appendByte(value);
    }

    /** test r32, r32 */
    public void gen_test(Register a, Register b)
    {
        op_rr(0x85, b.getNumber(), a.getNumber());
    }

    /** imul r32, r/m32 */
    public void gen_imul(Register dst, Register src)
    {
        op_rr(0x0faf, dst.getNumber(), src.getNumber());
    }

    public void gen_imul(Register dst, Register base, int disp)
    {
        op_rm(0x0faf, dst.getNumber(), base, disp);
    }

    /** imul r32, r32, imm8 */
    public void gen_imulImm8(Register dst, Register src, int value)
    {
        op_rr(0x6b, dst.getNumber(), src.getNumber());
        appendByte(value);
    }

    /** neg r32 */
    public void gen_neg(Register r)
    {
        op_rr(0xf7, 3, r.getNumber());
    }

    /** shift r32 by imm8 */
    public void gen_shift(int shift, Register r, int count)
    {
        op_rr(0xc1, shift, r.getNumber());
        appendByte(count);
    }

    /** shift r32 by cl */
    public void gen_shiftCL(int shift, Register r)
    {
        op_rr(0xd3, shift, r.getNumber());
    }

    public void gen_push(Register r)
    {
        appendByte(0x50 + r.getNumber());
    }

    public void gen_pop(Register r)
    {
        appendByte(0x58 + r.getNumber());
    }

    /** push dword [base+disp] */
    public void gen_push(Register base, int disp)
    {
        op_rm(0xff, 6, base, disp);
    }

    public void gen_pushImm(int value)
    {
        if (fitsImm8(value)) {
            appendByte(0x6a);
            appendByte(value);
        } else {
            appendByte(0x68);
            appendWord(value);
        }
    }

    /** push imm32 with the immediate fixed up by fixupType */
    public void gen_pushImm(int fixupType, int value)
    {
        appendByte(0x68);
        addFixupHere(fixupType);
        appendWord(value);
    }

    /** push the address of a constant-table entry */
    public void gen_pushAddress(CodeLabel constant)
    {
        appendByte(0x68);
        dataRef(constant);
    }

    /** call rel32 to a VM function or helper named by its fixup */
    public void gen_call(int fixupType)
    {
        appendByte(0xe8);
        addFixupHere(fixupType);
        appendWord(0);
    }

    /** call dword [base+disp] */
    public void gen_call(Register base, int disp)
    {
        op_rm(0xff, 2, base, disp);
    }

    /** jmp dword [base+index*4] */
    public void gen_jumpIndexed(Register base, Register index)
    {
        op_rx(0xff, 4, base, index, 2, 0);
    }

    public void gen_jump(CodeLabel label)
    {
        appendByte(0xe9);
        relativeRef(label);
    }

    public void gen_jcc(int cc, CodeLabel label)
    {
        appendByte(0x0f);
        appendByte(0x80 | cc);
        relativeRef(label);
    }

    public void gen_ret(int bytes)
    {
        if (bytes == 0)
            appendByte(0xc3);
        else {
            appendByte(0xc2);
            appendHalfWord(bytes);
        }
    }

    public void gen_leave()
    {
        appendByte(0xc9);
    }

    public void gen_int3()
    {
        appendByte(0xcc);
    }

    /*
     * x87
     */

    /** An x87 memory operation: D8..DF with the reg field sub, on [base+disp]. */
    public void gen_fpu(int op, int sub, Register base, int disp)
    {
        op_rm(op, sub, base, disp);
    }

    /** An x87 operation of two bytes, such as fchs (D9 E0). */
    public void gen_fpu(int op)
    {
        appendByte(op >> 8);
        appendByte(op);
    }

    /*
     * Label references
     */

    private void relativeRef(CodeLabel label)
    {
        if (label.isLabelAssigned())
            appendWord(label.getCurrentOffset() - (index + 4));
        else
            appendWord(label.genForwardRefToken());
    }

    /**
     * The absolute offset of a constant-table entry, fixed up as DATAREF. Constants are laid out
     * by close(), so the word is patched then.
     */
    private void dataRef(CodeLabel constant)
    {
        addFixupHere(DATAREF);
        if (constant.isLabelAssigned())
            appendWord(constant.getCurrentOffset() - 4);
        else {
            absoluteRefs.put(new Integer(index), constant);
            appendWord(constant.genForwardRefToken());
        }
    }
}
