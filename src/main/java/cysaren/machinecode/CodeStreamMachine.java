package cysaren.machinecode;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;

/**
 * What the Alpha and x86 machines share: their code is kept in code streams and run later by a
 * VM with handles, and each kind of Java value (REF to DOUBLE) has an allocation proxy that asks
 * the machine's frame for storage of that kind.
 */
public abstract class CodeStreamMachine extends JavaMachine
{
    protected static final int REF = 0;
    protected static final int INT = 1;
    protected static final int LONG = 2;
    protected static final int FLOAT = 3;
    protected static final int DOUBLE = 4;
    private static final String[] KIND_NAMES = { "ref", "int", "long", "float", "double" };

    protected CompilerOptions options;
    protected ProcessorInfo target;
    private AllocationProxy[] proxies = new AllocationProxy[KIND_NAMES.length];

    /**
     * Kinds with the same pool name compete for the same registers, of which there are
     * registers[kind].
     */
    protected CodeStreamMachine(CompilerOptions options, ProcessorInfo target,
                                String[] pools, int[] registers)
    {
        this.options = options;
        this.target = target;
        for (int kind = 0; kind < proxies.length; kind++)
            proxies[kind] = new KindProxy(kind, pools[kind], registers[kind]);
    }

    protected abstract Location allocateLocal(Frame frame, int kind);

    protected abstract Location allocateParameter(Frame frame, int kind);

    protected abstract int availableRegisters(Frame frame, int kind);

    private class KindProxy extends AllocationProxy
    {
        private int kind;
        private String pool;
        private int registers;

        KindProxy(int kind, String pool, int registers)
        {
            this.kind = kind;
            this.pool = pool;
            this.registers = registers;
        }

        public String getResourceName()
        {
            return KIND_NAMES[kind];
        }

        public Location allocateLocal(Frame frame)
        {
            return CodeStreamMachine.this.allocateLocal(frame, kind);
        }

        public Location allocateParameter(Frame frame)
        {
            return CodeStreamMachine.this.allocateParameter(frame, kind);
        }

        public int totalRegisters()
        {
            return registers;
        }

        public int availableRegisters(Frame frame)
        {
            return CodeStreamMachine.this.availableRegisters(frame, kind);
        }

        public boolean sharesResources(AllocationProxy p)
        {
            return p instanceof KindProxy && ((KindProxy) p).pool.equals(pool);
        }

        public boolean canMerge(AllocationProxy p)
        {
            return this == p;
        }
    }

    public AllocationProxy getRefAllocationProxy()
    {
        return proxies[REF];
    }

    public AllocationProxy getIntAllocationProxy()
    {
        return proxies[INT];
    }

    public AllocationProxy getLongAllocationProxy()
    {
        return proxies[LONG];
    }

    public AllocationProxy getFloatAllocationProxy()
    {
        return proxies[FLOAT];
    }

    public AllocationProxy getDoubleAllocationProxy()
    {
        return proxies[DOUBLE];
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

    public Location immediateValue(int value)
    {
        return new Immediate(value);
    }

    /**
     * Floating-point values are never immediates: the emitters load them as constants.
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
