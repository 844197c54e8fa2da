/*
 * Command-line driver that loads one class, compiles the named methods into SSAKit flowgraphs for
 * a chosen machine, and prints each graph. main parses the options into the static options field,
 * turns them into CompilerOptions, picks a standalone or JDK world and a machine, then calls
 * compileMethod for each method argument. compileMethod reads print and dependency flags from the
 * same static field, so it relies on main having parsed the options first. Flowgraphs go to
 * standard output, while skip messages and statistics go to standard error.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Optimization;
import cysaren.compiler.java.DependencyRecorder;
import cysaren.compiler.java.DependencySet;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.NullDependencyRecorder;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.IntegerOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionError;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/**
 * Reads in the Java bytecodes of a class, compiles them as far as
 * SSAKit flowgraphs, and prints them.
 *
 **/
public class PrintFlowgraph implements Optimization {

    public static void main(String[] argsWithOptions) throws CompilationException {
	// create empty flags
	CompilerOptions flags = new CompilerOptions();

	// parse command-line options
	PrintWriter out = new PrintWriter(System.out, true);
	// A bad option prints the parser's message and exits with status 1 before any compiler setup
	// runs.
	try {
	    options = optionParser.parse(argsWithOptions);
	} catch (OptionError e) {
	    e.printMessage(System.err);
	    System.exit(1);
	}

	flags.setOptimizationLevel(options.getIntegerValue("optimization-level"));

	if (options.getBooleanValue("allocation-timer"))
	    flags.enableMemoryTiming();

	// This and the next two integer options default to -1, meaning the compiler's own setting is
	// kept. Any value of 0 or more overrides it.
	int inlining = options.getIntegerValue("inlining-threshold");
	if (inlining >= 0)
	    flags.setInliningThreshold(inlining);

	int maxDepth = options.getIntegerValue("maximum-tree-depth");
	if (maxDepth >= 0)
	    flags.setMaximumDepth(maxDepth);

	int check = options.getIntegerValue("check-threshold");
	if (check >= 0)
	    flags.setConsistencyCheckThreshold(check);

	
	// At least a class name and one method name are required, for example "Foo bar". With fewer,
	// usage is printed and the process exits with status 1.
	String[] args = options.getArguments();
	if (args.length < 2) {
	    optionParser.printUsage(System.err);
	    System.exit(1);
	}

	// get the world (standalone or JDK classes)
	String classpath = options.getStringValue("classpath");
	World world;
	// A standalone world uses the JDK32 layout and reads from the given class path, or from its
	// default when none is given. The JDK system world cannot take a class path, so one given
	// without --standalone raises an Error.
	if (options.getBooleanValue("standalone")) {
            JDKLayoutPolicy layoutPolicy = JDKLayoutPolicy.JDK32;
	    if (classpath == null)
		world = new StandaloneWorld(layoutPolicy);
	    else
		world = new StandaloneWorld(classpath, layoutPolicy);
	} else {
	    if (classpath != null)
		throw new Error("setting class path requires standalone world");
	    world = JDKWorld.SYSTEM_WORLD;
	}        

	// load the class
	Metaclass metaclass = world.loadClass(args[0]);

	// get the machine class
	String machineName = options.getStringValue("machine");
	// The machine defaults to DebugJavaMachine.MACHINE. A --machine value is a class name that is
	// instantiated reflectively.
	JavaMachine machine = (machineName == null
	    ? DebugJavaMachine.MACHINE
	    : getMachine(machineName));
	// A machine that loses class initializations must not have static inlining enabled.
	if (machine.losesClassInitializations())
	    flags.disableStaticInlining();

	// scan the list of methods to compile
	int timerLevels = options.getIntegerValue("levels");
	String timerUnits = options.getStringValue("baseline");
	// args[0] is the class, so methods start at index 1. Abstract and native methods have no
	// bytecode to compile and are reported and skipped.
	for (int i = 1; i < args.length; i++) {
	    // find the indicated method
	    Method method = findMethod(metaclass, args[i]);
	    if (method.isAbstract())
		System.err.println(method + ": skipping abstract method");
	    else if (method.isNative())
		System.err.println(method + ": skipping native method");
	    else {
		// The timer is stopped before printing, so output time is left out of the statistics.
		JavaFlowgraph flowgraph = compileMethod(method, machine, flags);
		flowgraph.endTimer();
		flowgraph.printTo(out);
		flowgraph.printStatistics(System.err, timerLevels, timerUnits);
	    }
	}

	// Exits explicitly with status 0 after every method has been handled.
	System.exit(0);
    }

    /**
     * Builds a flowgraph for one method and compiles it for the machine. The flags and the
     * printing of the result belong to the caller. It reads the static options, so main must have
     * parsed them first.
     */
    public static JavaFlowgraph compileMethod(Method method, JavaMachine machine, CompilerOptions flags) throws CompilationException {
	DependencyRecorder dependencies;
	// With --dependencies a real DependencySet for the defining class is recorded and printed.
	// Otherwise a recorder shared through NullDependencyRecorder.RECORDER is used.
	if (options.getBooleanValue("dependencies"))
	    dependencies = new DependencySet(method.getDefiningClass());
	else
	    dependencies = NullDependencyRecorder.RECORDER;
	// Timers are paused around the print-flag setup so that it is not counted in the compile
	// statistics.
	JavaFlowgraph flowgraph = new JavaFlowgraph(method, flags, dependencies);

	// temporarily pause all timers while setting up the Flowgraph
	flowgraph.pauseTimers();
	
	// set print flags
	flowgraph.printLocations = options.getBooleanValue("locations");
	flowgraph.printWeights = options.getBooleanValue("weights");
	flowgraph.printPredecessors = options.getBooleanValue("predecessors");
	flowgraph.printDominators = options.getBooleanValue("dominators");
	flowgraph.printChildren = options.getBooleanValue("children");
	flowgraph.printTypes = options.getBooleanValue("types");
	flowgraph.printOnErrors = options.getBooleanValue("errors");

	// restart all timers
	flowgraph.restartTimers();

	// The dependency set is printed before compile runs.
	if (dependencies instanceof DependencySet)
	    ((DependencySet) dependencies).print(System.out);

	// compile the flowgraph to the machine
	flowgraph.compile(machine);
	return flowgraph;
    }

    /**
     * Table of options read by main and compileMethod. Defaults of -1 for the integer thresholds
     * mean "not set".
     */
    private static OptionParser optionParser = new OptionParser
	(
	 "cysaren.javaops.PrintFlowgraph",
	 "[OPTIONS...] CLASS METHOD...",
	 new Option[]{
	     new StringOption("machine", 'm', null, "set target machine class"),
	     new IntegerOption("optimization-level", 'O', 1, "set optimization level"),
	     new IntegerOption("inlining-threshold", 'i', -1, "set inlining threshold"),
	     new IntegerOption("maximum-tree-depth", 'M', -1, "set control-flow graph limit"),
	     new BooleanOption("standalone", 's', "use standalone metajava world"),
	     new BooleanOption("extended-precision", 'x', "use extended precision numerics"),
	     new StringOption("classpath", null, "set class path"),
	     new BooleanOption("errors", 'e', "print the flowgraph if an error occurs"),
	     new BooleanOption("locations", 'l', "print locations of values"),
	     new BooleanOption("weights", 'w', "print node weights"),
	     new BooleanOption("predecessors", 'p', "print control-flow predecessors"),
	     new BooleanOption("dominators", 'd', "print immediate dominators"),
	     new BooleanOption("children", 'c', "print dominator-tree children"),
	     new BooleanOption("types", 't', "print types of variables"),
	     new BooleanOption("dependencies", 'D', "print dependencies"),
	     new BooleanOption("allocation-timer", 'a', "report allocation statistics"),
	     new IntegerOption("levels", 'L', 0, "set depth of timers to print"),
	     new StringOption("baseline", 'b', "byte", "set baseline unit for statistics"),
	     new IntegerOption("check-threshold", -1, "set cutoff value for consistency checks"),
	 });
    private static Options options;

    /**
     * A name containing '(' is split into name and descriptor. For example, "foo(I)V" becomes
     * "foo" and "(I)V". A name without '(' is looked up by name alone.
     */
    private static Method findMethod(Metaclass c, String name) throws MetaclassLoaderException {
	int paren = name.indexOf('(');
	return (paren < 0
	    ? c.getMethod(name)
	    : c.getMethod(name.substring(0, paren), name.substring(paren)));
    }

    /**
     * Any failure to load, instantiate or cast the class is rethrown as an Error that names the
     * class.
     */
    private static JavaMachine getMachine(String name) {
	try {
	    return (JavaMachine) Class.forName(name).newInstance();
	} catch (Throwable e) {
	    throw new Error("can't create JavaMachine instance for " + name + ": " + e);
	}
    }
        
}
