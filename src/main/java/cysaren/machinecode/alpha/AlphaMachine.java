package cysaren.machinecode.alpha;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeStreamMachine;
import cysaren.machinecode.CycleCountingEmitter;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ProcessorInfo;
import cysaren.ssakit.Flowgraph;

/**
 * The Alpha as a target of the Java compiler: its frames, its kinds of storage and its emitter,
 * BridgeAlpha.
 */
public class AlphaMachine extends CodeStreamMachine
{
    /**
     * Int, long and ref values share the integer registers; float and double the FP registers.
     */
    public AlphaMachine(CompilerOptions options, ProcessorInfo target)
    {
        super(options, target, new String[] { "int", "int", "int", "fp", "fp" },
              new int[] { 6, 6, 6, 8, 8 });
    }

    /**
     * For tools that name the machine class: default options, a version 0 Alpha.
     */
    public AlphaMachine()
    {
        this(new CompilerOptions(), ProcessorInfo.forName("alpha"));
    }

    public String getName()
    {
        return "alpha";
    }

    public Frame newFrame(MethodProperties properties)
    {
        return new AlphaFrame(this, properties);
    }

    protected Location allocateLocal(Frame frame, int kind)
    {
        AlphaFrame f = (AlphaFrame) frame;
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
        AlphaFrame f = (AlphaFrame) frame;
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
        AlphaFrame f = (AlphaFrame) frame;
        return kind >= FLOAT ? f.availableFPRegisters() : f.availableRegisters();
    }

    /**
     * The emitter is a BridgeAlpha, which is also the CodeStreamEmitter; it keeps one cycle
     * counter for each kind of operation CycleCountingEmitter tells apart.
     */
    public Emitter newEmitter(Flowgraph flowgraph)
    {
        return new BridgeAlpha(flowgraph.getFrame(), target, flowgraph.getNodeCount(),
                               CycleCountingEmitter.COUNTER_COUNT,
                               options.useCycleCounting(), options.useMethodCounting());
    }

    /**
     * BridgeAlpha takes every immediate as an Immediate, so only longs in int range are one.
     */
    public Location immediateValue(long value)
    {
        if (value == (int) value)
            return new Immediate((int) value);
        return null;
    }
}
