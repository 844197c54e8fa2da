/*
 * Compiles each named method of one class for a chosen target machine and prints a disassembly of
 * the generated code. main parses the options. The constructor turns them into compiler settings,
 * picks a per-architecture driver by reflection, and builds the target machine and a standalone
 * class world. dumpMethods then loads the class and sends each listed method through dumpMethod.
 * The compiler options, machine and world are set once in the constructor and shared by every
 * method dumped, so the constructor must finish before any dump.
 */
package cysaren.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.Driver;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.javaops.JavaFlowgraph;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.LayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.IntegerOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/**
  * This utility generates code for the named methods and disassembles
  * the result.  
 **/

public
class MethodDumper
{
    /**
     * The two thresholds default to -1, meaning "not given"; the constructor checks for negative
     * values to keep the compiler defaults.
     */
    private static
    OptionParser optionParser = new OptionParser("cysaren.jitcache.MethodDumper",
						 "[OPTIONS...] MACHINE CLASS METHOD ...",
						 new Option[]
						 {
						     new IntegerOption("optimization-level",
								       'O', 1,
								       "set optimization level"),
						     new BooleanOption("extended-precision",
								       'x',
								       "use extended precision numerics"),
						     new StringOption("classpath",
								      'c', null,
								      "set class path"),
						     new IntegerOption("inlining-threshold",
								       'i', -1,
								       "set inlining threshold"),
						     new IntegerOption("check-threshold",
								       -1,
								       "set cutoff value for consistency checks")
						 });

    public static
    void main(String[] args)
	throws CompilationException, IOException
    {
	Options options = optionParser.parseOrExit(args);

	// From here args holds only the positional arguments: the machine name, the class name, then
	// one or more method names.
	args = options.getArguments();

	// At least one method name is required, so fewer than three positional arguments is a usage
	// error.
	if (args.length < 3)
	    throw new Error("usage: MethodDumper [OPTIONS...] MACHINE CLASS METHOD ...");

	/* The constructor needs the info from the options... */

	MethodDumper dumper = new MethodDumper(options, args[0]);

	// dumpMethods reads args[1] as the class and args[2] onward as methods; args[0] was already
	// used as the machine name.
	dumper.dumpMethods(args);
    }

    /* The following fields are constant: */

    private
    CompilerOptions compilerOptions = new CompilerOptions();

    /**
     * Built by the driver in the constructor and used to compile and emit code for every dumped
     * method.
     */
    private
    JavaMachine machine;

    /**
     * Class world used to load the named class; its class path comes from the classpath option
     * when given.
     */
    private
    World world;

    /* Options: */

    private
    boolean extendedPrecision;

    private
    String[] methodNames;

    /* Constructor: */

    private
    MethodDumper(Options flags, String machineName)
	throws CompilationException, IOException
    {
	this.extendedPrecision = flags.getBooleanValue("extended-precision");

	compilerOptions.setOptimizationLevel(flags.getIntegerValue("optimization-level"));

	// Negative thresholds leave the compiler defaults in place.

	int inlining = flags.getIntegerValue("inlining-threshold");

	if (inlining >= 0)
	    compilerOptions.setInliningThreshold(inlining);

	int check = flags.getIntegerValue("check-threshold");

	if (check >= 0)
	    compilerOptions.setConsistencyCheckThreshold(check);

	// Precision is set explicitly in both directions rather than left at the CompilerOptions
	// starting value.
	if (extendedPrecision)
	    compilerOptions.enableExtendedPrecision();
	else
	    compilerOptions.disableExtendedPrecision();

	ProcessorInfo target = ProcessorInfo.forName(machineName);

	Driver driver = getDriver(target);

	this.machine = driver.getMachine(compilerOptions, target);

	// This check asks the machine itself, so it can only run after the machine is created.
	if (machine.losesClassInitializations())
	    compilerOptions.disableStaticInlining();

	String classpath = flags.getStringValue("classpath");

	LayoutPolicy layoutPolicy = driver.getJDKLayoutPolicy();

	// A null class path means the option was not given, so the world is built without an explicit
	// path.
	if (classpath == null)
	    this.world = new StandaloneWorld(layoutPolicy);
	else
	    this.world = new StandaloneWorld(classpath, layoutPolicy);
    }
    
    private
    void dumpMethods(String[] args)
	throws CompilationException, IOException
    {
	String classname = args[1];

	// The class is loaded once and shared by all methods listed after it.
	Metaclass metaclass = this.world.loadClass(classname);

	for (int i = 2; i < args.length; i++)
	{
	    String methodname = args[i];

	    Method method = findMethod(metaclass, args[i]);

	    // Abstract and native methods have no bytecode to compile, so they are reported on
	    // standard error and skipped instead of stopping the run.
	    if (method.isAbstract())
	    {
		System.err.println(method + ": skipping abstract method");
	    }
	    else if (method.isNative())
	    {
		System.err.println(method + ": skipping native method");
	    }
	    else
	    {
		this.dumpMethod(classname, method);
	    }
	}
    }

    /**
      * Looks up a method of the given class. The name may be either a
      * simple method name or a method name directly followed by its
      * signature, starting at the opening parenthesis.
     **/

    private static
    Method findMethod(Metaclass c, String name)
	throws MetaclassLoaderException
    {
	int paren = name.indexOf('(');

	// For example, "main([Ljava/lang/String;)V" has its parenthesis at index 4 and splits into
	// "main" and "([Ljava/lang/String;)V"; a name with no parenthesis uses the one-argument
	// lookup.
	return paren < 0
	    ? c.getMethod(name)
	    : c.getMethod(name.substring(0, paren), name.substring(paren));
    }

    private
    void dumpMethod(String classname, Method method)
	throws CompilationException, IOException
    {
	if (method.isAbstract() || method.isNative())
	{
	    return;
	}

	JavaFlowgraph flowgraph = JavaFlowgraph.compileMethod(method, this.machine,
							      this.compilerOptions);

	// The same emitter object is used under two types: as a JavaOpEmitter it receives the
	// flowgraph's operations, and as a CodeStreamEmitter it yields the code. Either cast throws
	// ClassCastException if the machine's emitter is not both.
	CodeStreamEmitter baseEmitter = (CodeStreamEmitter) this.machine.newEmitter(flowgraph);

	JavaOpEmitter emitter = (JavaOpEmitter) baseEmitter;

	flowgraph.emit(emitter);

	// The code stream is finalized after all emission and before it is read below.
	baseEmitter.finalizeCS();

	CodeStream codeStream = baseEmitter.getCodeStream();

	byte[] bytes = codeStream.getBytes();

	// The dumper reads the raw bytes back through a data stream and prints to standard output,
	// with the world and class name passed along.
	CodeStreamDumper dumper = new CodeStreamDumper(System.out,
						       this.world, classname,
						       new DataInputStream(new ByteArrayInputStream(bytes)));

	dumper.dump();
    }

    private
    Driver getDriver(ProcessorInfo target)
    {
	String arch = target.getArchitectureName();

	// The driver class is named after the architecture; for example, "x86" gives
	// "cysaren.machinecode.x86.Driver". It needs a public no-argument constructor. Any lookup or
	// creation failure becomes an Error naming the class.
	String classname = "cysaren.machinecode." + arch + ".Driver";

	try
	{
	    Class driverClass = Class.forName(classname);

	    return (Driver) driverClass.newInstance();
	}
	catch (Exception e)
	{
	    throw new Error(classname + ": " + e);
	}
    }
}
