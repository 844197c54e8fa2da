package cysaren.machinecode.alpha;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CycleCountingEmitter;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ProcessorInfo;
import cysaren.ssakit.Flowgraph;

/**
 * The Alpha as a target of the Java compiler: its frames, its kinds of storage and its emitter,
 * BridgeAlpha.
 */
public class AlphaMachine extends JavaMachine
{
    private CompilerOptions options;
    private ProcessorInfo target;

    public AlphaMachine(CompilerOptions options, ProcessorInfo target)
    {
        this.options = options;
        this.target = target;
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

    public boolean usesHandles()
    {
        return true;
    }

    public boolean retainHandles()
    {
        return true;
    }

    /**
     * Compiled code is kept and run later, when the classes it saw initialized may not be.
     */
    public boolean losesClassInitializations()
    {
        return true;
    }

    public int intSize()
    {
        return 4;
    }

    public int longSize()
    {
        return 8;
    }

    /**
     * Int, long and ref values share the integer registers; float and double the FP registers.
     */
    private static abstract class AlphaAllocationProxy extends AllocationProxy
    {
        private String name;
        private boolean fp;

        AlphaAllocationProxy(String name, boolean fp)
        {
            this.name = name;
            this.fp = fp;
        }

        public String getResourceName()
        {
            return name;
        }

        public int totalRegisters()
        {
            return fp ? 8 : 6;
        }

        public int availableRegisters(Frame frame)
        {
            AlphaFrame f = (AlphaFrame) frame;
            return fp ? f.availableFPRegisters() : f.availableRegisters();
        }

        public boolean sharesResources(AllocationProxy p)
        {
            return p instanceof AlphaAllocationProxy && ((AlphaAllocationProxy) p).fp == fp;
        }

        public boolean canMerge(AllocationProxy p)
        {
            return this == p;
        }
    }

    private static final AllocationProxy REF_PROXY = new AlphaAllocationProxy("ref", false)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((AlphaFrame) frame).allocateRefLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((AlphaFrame) frame).allocateRefParameter();
        }
    };

    private static final AllocationProxy INT_PROXY = new AlphaAllocationProxy("int", false)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((AlphaFrame) frame).allocateIntLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((AlphaFrame) frame).allocateIntParameter();
        }
    };

    private static final AllocationProxy LONG_PROXY = new AlphaAllocationProxy("long", false)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((AlphaFrame) frame).allocateLongLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((AlphaFrame) frame).allocateLongParameter();
        }
    };

    private static final AllocationProxy FLOAT_PROXY = new AlphaAllocationProxy("float", true)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((AlphaFrame) frame).allocateFloatLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((AlphaFrame) frame).allocateFloatParameter();
        }
    };

    private static final AllocationProxy DOUBLE_PROXY = new AlphaAllocationProxy("double", true)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((AlphaFrame) frame).allocateDoubleLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((AlphaFrame) frame).allocateDoubleParameter();
        }
    };

    public AllocationProxy getRefAllocationProxy()
    {
        return REF_PROXY;
    }

    public AllocationProxy getIntAllocationProxy()
    {
        return INT_PROXY;
    }

    public AllocationProxy getLongAllocationProxy()
    {
        return LONG_PROXY;
    }

    public AllocationProxy getFloatAllocationProxy()
    {
        return FLOAT_PROXY;
    }

    public AllocationProxy getDoubleAllocationProxy()
    {
        return DOUBLE_PROXY;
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

    public Location immediateValue(int value)
    {
        return new Immediate(value);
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

    /**
     * Floating-point values are never immediates (BridgeAlpha.copy rejects them).
     */
    public Location immediateValue(float value)
    {
        return null;
    }

    public Location immediateValue(double value)
    {
        return null;
    }

    public Location immediateNullValue()
    {
        return new Immediate(0);
    }
}
