package cysaren.machinecode.intel86;

import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.JavaMachine;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.LayoutPolicy;

/**
 * Loaded by name for the "intel86" machine. Words, handles and stack items are 4 bytes, so the
 * standalone world uses the 32-bit JDK layout.
 */
public class Driver implements cysaren.compiler.java.Driver
{
    public Driver()
    {
    }

    public JavaMachine getMachine(CompilerOptions options, ProcessorInfo target)
    {
        return new Intel86Machine(options, target);
    }

    public LayoutPolicy getJDKLayoutPolicy()
    {
        return JDKLayoutPolicy.JDK32;
    }
}
