package cysaren.machinecode.intel86;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ImmediateLong;
import cysaren.machinecode.ProcessorInfo;
import cysaren.ssakit.Flowgraph;

/**
 * The 32-bit x86 as a target of the Java compiler: Intel86Frame lays out the frames, and
 * Intel86Emitter writes the code.
 */
public class Intel86Machine extends JavaMachine
{
    private CompilerOptions options;
    private ProcessorInfo target;

    public Intel86Machine(CompilerOptions options, ProcessorInfo target)
    {
        this.options = options;
        this.target = target;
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
     * Int and ref values share ECX, EDX, EBX and EDI (Intel86Frame counts them together); float
     * and double share the x87 slots; longs always live on the stack.
     */
    private static abstract class Intel86AllocationProxy extends AllocationProxy
    {
        private String name;
        private String pool;
        private int registers;

        Intel86AllocationProxy(String name, String pool, int registers)
        {
            this.name = name;
            this.pool = pool;
            this.registers = registers;
        }

        public String getResourceName()
        {
            return name;
        }

        public int totalRegisters()
        {
            return registers;
        }

        public boolean sharesResources(AllocationProxy p)
        {
            return p instanceof Intel86AllocationProxy
                && ((Intel86AllocationProxy) p).pool.equals(pool);
        }

        public boolean canMerge(AllocationProxy p)
        {
            return this == p;
        }
    }

    private static final AllocationProxy REF_PROXY = new Intel86AllocationProxy("ref", "int", 4)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((Intel86Frame) frame).allocateRefLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((Intel86Frame) frame).allocateRefParameter();
        }

        public int availableRegisters(Frame frame)
        {
            return ((Intel86Frame) frame).availableRefRegisters();
        }
    };

    private static final AllocationProxy INT_PROXY = new Intel86AllocationProxy("int", "int", 4)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((Intel86Frame) frame).allocateIntLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((Intel86Frame) frame).allocateIntParameter();
        }

        public int availableRegisters(Frame frame)
        {
            return ((Intel86Frame) frame).availableIntRegisters();
        }
    };

    private static final AllocationProxy LONG_PROXY = new Intel86AllocationProxy("long", "long", 0)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((Intel86Frame) frame).allocateLongLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((Intel86Frame) frame).allocateLongParameter();
        }

        public int availableRegisters(Frame frame)
        {
            return ((Intel86Frame) frame).availableLongRegisters();
        }
    };

    private static final AllocationProxy FLOAT_PROXY = new Intel86AllocationProxy("float", "fp", 0)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((Intel86Frame) frame).allocateFloatLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((Intel86Frame) frame).allocateFloatParameter();
        }

        public int availableRegisters(Frame frame)
        {
            return ((Intel86Frame) frame).availableFloatRegisters();
        }
    };

    private static final AllocationProxy DOUBLE_PROXY = new Intel86AllocationProxy("double", "fp", 0)
    {
        public Location allocateLocal(Frame frame)
        {
            return ((Intel86Frame) frame).allocateDoubleLocal();
        }

        public Location allocateParameter(Frame frame)
        {
            return ((Intel86Frame) frame).allocateDoubleParameter();
        }

        public int availableRegisters(Frame frame)
        {
            return ((Intel86Frame) frame).availableDoubleRegisters();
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
     * The emitter is also the CodeStreamEmitter.
     */
    public Emitter newEmitter(Flowgraph flowgraph)
    {
        return new Intel86Emitter((Intel86Frame) flowgraph.getFrame(), target);
    }

    public Location immediateValue(int value)
    {
        return new Immediate(value);
    }

    public Location immediateValue(long value)
    {
        return new ImmediateLong(value);
    }

    /**
     * Floating-point values are loaded by loadFloatConstant and loadDoubleConstant.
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
