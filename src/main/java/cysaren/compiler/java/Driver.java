package cysaren.compiler.java;

import cysaren.compiler.CompilerOptions;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.standalone.LayoutPolicy;

/**
 * The entry to the back end of one architecture, loaded by name as
 * cysaren.machinecode.&lt;architecture&gt;.Driver. Implementations need a public no-argument
 * constructor.
 */
public interface Driver {

    /**
     * The machine that generates code for the target processor with the given options.
     */
    JavaMachine getMachine(CompilerOptions options, ProcessorInfo target);

    /**
     * The layout of the JDK's objects on this architecture, for the standalone world.
     */
    LayoutPolicy getJDKLayoutPolicy();
}
