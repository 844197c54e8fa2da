package cysaren.machinecode.intel86;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeStreamMachine;
import cysaren.machinecode.ImmediateLong;
import cysaren.machinecode.ProcessorInfo;
import cysaren.ssakit.Flowgraph;

/**
 * The 32-bit x86 as a target of the Java compiler: Intel86Frame lays out the frames, and
 * Intel86Emitter writes the code.
 */
public class Intel86Machine extends CodeStreamMachine
{
    /**
     * Int and ref values share ECX, EDX, EBX and EDI (Intel86Frame counts them together); float
     * and double share the x87 slots; longs always live on the stack.
     */
    public Intel86Machine(CompilerOptions options, ProcessorInfo target)
    {
        super(options, target, new String[] { "int", "int", "long", "fp", "fp" },
              new int[] { 4, 4, 0, 0, 0 });
    }

    /**
     * For tools that name the machine class: default options, a version 0 x86.
     */
    public Intel86Machine()
    {
        this(new CompilerOptions(), ProcessorInfo.forName("intel86"));
    }

    public String getName()
    {
        return "intel86";
    }

    public Frame newFrame(MethodProperties properties)
    {
        return new Intel86Frame(this, properties, options.useExtendedPrecision());
    }

    protected Location allocateLocal(Frame frame, int kind)
    {
        Intel86Frame f = (Intel86Frame) frame;
        switch (kind) {
        case REF: return f.allocateRefLocal();
        case INT: return f.allocateIntLocal();
        case LONG: return f.allocateLongLocal();
        case FLOAT: return f.allocateFloatLocal();
        default: return f.allocateDoubleLocal();
        }
    }

    protected Location allocateParameter(Frame frame, int kind)
    {
        Intel86Frame f = (Intel86Frame) frame;
        switch (kind) {
        case REF: return f.allocateRefParameter();
        case INT: return f.allocateIntParameter();
        case LONG: return f.allocateLongParameter();
        case FLOAT: return f.allocateFloatParameter();
        default: return f.allocateDoubleParameter();
        }
    }

    protected int availableRegisters(Frame frame, int kind)
    {
        Intel86Frame f = (Intel86Frame) frame;
        switch (kind) {
        case REF: return f.availableRefRegisters();
        case INT: return f.availableIntRegisters();
        case LONG: return f.availableLongRegisters();
        case FLOAT: return f.availableFloatRegisters();
        default: return f.availableDoubleRegisters();
        }
    }

    /**
     * The emitter is also the CodeStreamEmitter.
     */
    public Emitter newEmitter(Flowgraph flowgraph)
    {
        return new Intel86Emitter((Intel86Frame) flowgraph.getFrame(), target);
    }

    public Location immediateValue(long value)
    {
        return new ImmediateLong(value);
    }
}
