package cysaren.machinecode.alpha;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.JavaMachine;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.LayoutPolicy;

/**
 * Loaded by name for the "alpha" machine. Alpha words, handles and stack items are 8 bytes, so
 * the standalone world uses the 64-bit JDK layout.
 */
public class Driver implements cysaren.compiler.java.Driver
{
    public Driver()
    {
    }

    public JavaMachine getMachine(CompilerOptions options, ProcessorInfo target)
    {
        return new AlphaMachine(options, target);
    }

    public LayoutPolicy getJDKLayoutPolicy()
    {
        return JDKLayoutPolicy.JDK64;
    }
}
