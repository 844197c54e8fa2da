package cysaren.machinecode.alpha;

import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;

/**
 * The frame of one method on the Alpha.
 *
 * Parameters are the Java stack items the caller pushed, 8 bytes a word from jVarsBase. Locals go
 * to the callee-saved registers (s0 to s5, $f2 to $f9), which BridgeAlpha never uses as scratch,
 * then to 8-byte slots on the machine stack above the register save area of AlphaCodeStream.
 */
public final class AlphaFrame extends Frame implements AlphaConstants
{
    private static final Register[] LOCAL_REGS = { s0, s1, s2, s3, s4, s5 };
    private static final AlphaFPRegister[] LOCAL_FP_REGS =
        { fp2, fp3, fp4, fp5, fp6, fp7, fp8, fp9 };

    private MethodProperties properties;

    public boolean isSynchronized;

    /**
     * The execution environment, the receiver (the class for a static method) and the
     * methodblock the method was called with, stored by the prologue.
     */
    public RegisterOffset cstackEE;
    public RegisterOffset cstackObject;
    public RegisterOffset cstackMethod;

    private int registerCounter;
    private int fpRegisterCounter;
    private int stackOffset = AlphaCodeStream.SAVE_AREA;
    private int argWords;
    private RegisterOffset resultSave;
    private RegisterOffset fpResultSave;

    public AlphaFrame(AlphaMachine target, MethodProperties properties)
    {
        super(target);
        this.properties = properties;
        this.isSynchronized = properties.isSynchronized;
        cstackEE = allocateStackEntry(2);
        cstackObject = allocateStackEntry(2);
        cstackMethod = allocateStackEntry(2);
    }

    public MethodProperties getMethodProperties()
    {
        return properties;
    }

    /**
     * The number of JVM argument words, the receiver included.
     */
    public int getArgCount()
    {
        return argWords;
    }

    /**
     * Bytes of the frame: the save area and every slot allocated so far.
     */
    public int getFrameSize()
    {
        return stackOffset;
    }

    /**
     * An 8-byte slot on the machine stack; size 1 is accessed as 32 bits.
     */
    public RegisterOffset allocateStackEntry(int size)
    {
        RegisterOffset result = new RegisterOffset(stackOffset, sp, size);
        stackOffset += 8;
        return result;
    }

    /**
     * Slots in which the exits keep t0 and fp0 across calls.
     */
    RegisterOffset getResultSaveArea()
    {
        if (resultSave == null)
            resultSave = allocateStackEntry(2);
        return resultSave;
    }

    RegisterOffset getFPResultSaveArea()
    {
        if (fpResultSave == null)
            fpResultSave = allocateStackEntry(2);
        return fpResultSave;
    }

    /**
     * The callee-saved registers given to locals, which the prologue saves.
     */
    Register[] getSavedRegisters()
    {
        Register[] result = new Register[registerCounter];
        System.arraycopy(LOCAL_REGS, 0, result, 0, registerCounter);
        return result;
    }

    AlphaFPRegister[] getSavedFPRegisters()
    {
        AlphaFPRegister[] result = new AlphaFPRegister[fpRegisterCounter];
        System.arraycopy(LOCAL_FP_REGS, 0, result, 0, fpRegisterCounter);
        return result;
    }

    private Location allocateRegisterLocal(int size)
    {
        if (registerCounter < LOCAL_REGS.length)
            return LOCAL_REGS[registerCounter++];
        return allocateStackEntry(size);
    }

    private Location allocateFPRegisterLocal(int size)
    {
        if (fpRegisterCounter < LOCAL_FP_REGS.length)
            return LOCAL_FP_REGS[fpRegisterCounter++];
        return allocateStackEntry(size);
    }

    private RegisterOffset allocateArgEntry(int size, int words)
    {
        RegisterOffset result = new RegisterOffset(8 * argWords, jVarsBase, size);
        argWords += words;
        return result;
    }

    public Location allocateIntLocal()
    {
        return allocateRegisterLocal(1);
    }

    public Location allocateLongLocal()
    {
        return allocateRegisterLocal(2);
    }

    public Location allocateRefLocal()
    {
        return allocateRegisterLocal(2);
    }

    public Location allocateFloatLocal()
    {
        return allocateFPRegisterLocal(1);
    }

    public Location allocateDoubleLocal()
    {
        return allocateFPRegisterLocal(2);
    }

    public Location allocateIntParameter()
    {
        return allocateArgEntry(1, 1);
    }

    public Location allocateLongParameter()
    {
        return allocateArgEntry(2, 2);
    }

    public Location allocateRefParameter()
    {
        return allocateArgEntry(2, 1);
    }

    public Location allocateFloatParameter()
    {
        return allocateArgEntry(1, 1);
    }

    public Location allocateDoubleParameter()
    {
        return allocateArgEntry(2, 2);
    }

    public int availableRegisters()
    {
        return LOCAL_REGS.length - registerCounter;
    }

    public int availableFPRegisters()
    {
        return LOCAL_FP_REGS.length - fpRegisterCounter;
    }
}
