/*
 * Describes one compiled method's x86 stack frame. It hands out locations for arguments, locals
 * and spill slots as the code generator asks for them. Arguments sit at growing positive offsets
 * from EBP starting past the saved pc and fp, while locals grow downward to negative offsets. The
 * first four int or reference locals go to fixed registers, and with extended floats the first
 * five float or double locals go to FP0 to FP4. The constructor clears the allocation flags on the
 * shared register constants, so each new frame begins with every listed register free.
 */
package cysaren.machinecode.intel86;

import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.RegisterOffset;

public final class Intel86Frame extends Frame implements x86Constants {
    public RegisterOffset frameLocal;

    private int registerCounter = 0;

    private int fpRegisterCounter;

    private int totalFPRegs;

    private MethodProperties properties;

    public RegisterOffset cstackEE;

    public RegisterOffset cstackObject;

    public boolean isAccessor;

    private boolean useExtended;

    private static final int STARTARGOFFSET = 8;  // space for pc and fp

    private int stackOffset = 0;

    private int argp = STARTARGOFFSET;

    public Intel86Frame(Intel86Machine target, MethodProperties properties, boolean useXfloat) {
        super(target);

        this.properties = properties;
        this.useExtended = useXfloat;

        // The EE slot is the first argument entry, at offset 8, and it moves argp to 12.
        cstackEE = allocateArgEntry(1);
        if (properties.isStatic)
            this.cstackObject = null;
        else
            this.cstackObject = new RegisterOffset(this.argp, EBP, 1);
        this.totalFPRegs = 0;
        // A non-static method whose only local is the receiver is flagged as an accessor.
        this.isAccessor = !properties.isStatic && properties.maxLocals == 1;

        // Only non-leaf methods get a stack slot for frameLocal, and it is the first slot below
        // EBP.
        if (!properties.isLeafNode)
            this.frameLocal = allocateStackEntry(1);
        else this.frameLocal = null;

        // reset register allocation flags
        EAX.setAllocated(false);
        EBX.setAllocated(false);
        ECX.setAllocated(false);
        EDX.setAllocated(false);
        ESI.setAllocated(false);
        EDI.setAllocated(false);
        FP0.setAllocated(false);
        FP1.setAllocated(false);
        FP2.setAllocated(false);
        FP3.setAllocated(false);
        FP4.setAllocated(false);
        FP5.setAllocated(false);
    }

    public int getFPURegCount() {
        return totalFPRegs;
    }

    public int getArgCount() {
        // The result counts argument words after the EE slot. For example, after the EE slot and
        // two int parameters argp is 20, so (20 - 8) / 4 - 1 = 2. A long or double parameter
        // counts as two words.
        return (argp - STARTARGOFFSET) / 4 - 1;
    }

    public int getFrameSize() {
        // stackOffset only ever decreases, so negating it gives the total bytes taken by locals.
        return -stackOffset;
    }

    public final MethodProperties getMethodProperties() {
        return properties;
    }

    // -- attribute management --
    public RegisterOffset allocateStackEntry(int size) {
        // Slot sizes come from the target machine, so with a 4-byte int two int entries sit at -4
        // and -8.
        stackOffset -= (size == 1 ? target.intSize() : target.longSize());
        return new RegisterOffset(stackOffset, x86Constants.EBP, size);
    }

    private RegisterOffset allocateArgEntry(int size) {
        RegisterOffset result = new RegisterOffset(this.argp, x86Constants.EBP, size);
        // Argument slots always advance by 4 bytes per word, whatever the target's sizes.
        this.argp += (size * 4);
        return result;
    }

    public Location allocateIntLocal() {
        Location loc;
        // Reference locals share this counter. The fifth and later int or reference locals spill
        // to the stack.
        switch (this.registerCounter) {
            case 0:
                loc = x86Constants.ECX;
                x86Constants.ECX.setAllocated(true);
                break;
            case 1:
                loc = x86Constants.EDX;
                x86Constants.EDX.setAllocated(true);
                break;
            case 2:
                loc = x86Constants.EBX;
                x86Constants.EBX.setAllocated(true);
                break;
            case 3:
                loc = x86Constants.EDI;
                x86Constants.EDI.setAllocated(true);
                break;
            default:
                loc = allocateStackEntry(1);
                break;

        }
        // The counter also advances on spilled calls, so once past 3 every later local spills.
        registerCounter++;
        return loc;
    }

    public Location allocateIntParameter() {
        return allocateArgEntry(1);
    }

    public int availableIntRegisters() {
        return 0;
    }

    public Location allocateLongLocal() {
        return allocateStackEntry(2);
    }

    public Location allocateLongParameter() {
        return allocateArgEntry(2);
    }

    public int availableLongRegisters() {
        return 0;
    }

    public Location allocateFloatLocal() {
        Location result;
        if (useExtended) {
            // Float and double locals share fpRegisterCounter, so their order decides which ones
            // get FP registers.
            switch (fpRegisterCounter) {
                case 0:
                    result = FP0;
                    // totalFPRegs records how many FP registers are in use so far, which is the
                    // highest index handed out plus one.
                    totalFPRegs = 1;
                    break;
                case 1:
                    result = FP1;
                    totalFPRegs = 2;
                    break;
                case 2:
                    result = FP2;
                    totalFPRegs = 3;
                    break;
                case 3:
                    result = FP3;
                    totalFPRegs = 4;
                    break;
                case 4:
                    result = FP4;
                    totalFPRegs = 5;
                    break;
                default:
                    // Past FP4 the local spills to a one-word stack slot. FP5 is never handed out
                    // here.
                    result = allocateStackEntry(1);
            }
        } else
            result = allocateStackEntry(1);

        fpRegisterCounter++;

        return result;
    }

    public Location allocateFloatParameter() {
        return allocateArgEntry(1);
    }

    public int availableFloatRegisters() {
        System.out.println("Asking availableFloatRegisters");
        return 0;
    }

    public Location allocateDoubleLocal() {
        Location result;

        if (useExtended) {
            switch (fpRegisterCounter) {
                case 0:
                    result = FP0;
                    totalFPRegs = 1;
                    break;
                case 1:
                    result = FP1;
                    totalFPRegs = 2;
                    break;
                case 2:
                    result = FP2;
                    totalFPRegs = 3;
                    break;
                case 3:
                    result = FP3;
                    totalFPRegs = 4;
                    break;
                case 4:
                    result = FP4;
                    totalFPRegs = 5;
                    break;
                default:
                    // A spilled double takes a two-word, long-sized stack slot.
                    result = allocateStackEntry(2);
            }
        } else
            result = allocateStackEntry(2);

        fpRegisterCounter++;

        return result;
    }

    public Location allocateDoubleParameter() {
        return allocateArgEntry(2);
    }

    public int availableDoubleRegisters() {
        System.out.println("Asking availableDoubleRegisters");
        return 0;
    }

    public Location allocateRefLocal() {
        return allocateIntLocal();
    }

    public Location allocateRefParameter() {
        return allocateArgEntry(1);
    }

    public int availableRefRegisters() {
        return 0;
    }

}
