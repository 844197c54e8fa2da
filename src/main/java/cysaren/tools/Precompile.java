package cysaren.tools;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.java.DebugAction;
import cysaren.compiler.java.DebugEmitter;
import cysaren.compiler.java.Driver;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.javaops.JavaFlowgraph;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.CycleCountingEmitter;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.LayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;
import cysaren.util.getopt.ArrayOption;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.IntegerOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/**
  * This util runs the compiler over the named classes and produces cache
  * files.  
  *
  * Usage: java cysaren.tools.Precompile [OPTIONS...] CLASS...
  *
  * Among the OPTIONS are:
  * 
  * <table>
  * <tr><td>-trace</td><td>Enable printing trace messages for all emitters.</td></tr>
  * <tr><td>-break</td><td>Insert breakpoints for all emitters.</td></tr>
  * <tr><td>-count-cycles</td><td>Enable cycle counting per operation.</td></tr>
  * <tr><td>-count-methods</td><td>Enable cycle counting per method.</td></tr>
  * <tr><td>-directory</td><td>Set associated cache directory.</td></tr>
  * <tr><td>-optimization-level</td><td>Set optimization level; default is 1.</td></tr>
  * <tr><td>-machine</td><td>Set target machine.</td></tr>
  * </table>
  *
  * <p>This program takes any number of class names as arguments and writes
  * a file for each method into a per-class subdirectory of the cache
  * directory.  The cache directory defaults to the system property
  * <em>cysaren.jitcache.directory</em> if set, otherwise to
  * "/tmp/jitcache"; the directory option overrides it.  The target
  * machine defaults to whatever is returned by ProcessorInfo.forSelf().
  * By default, all non-abstract, non-native methods are compiled, but
  * this may be restricted by listing the desired methods as arguments:
  * 
  * <pre>
  * > java cysaren.tools.Precompile -method main -method <init>
  * </pre>
  *
  * <p>Either short or full signatures can be used: i.e. either "<init>" or
  * "<init>()V".
  *
  * <p>Note: class and method names are translated to file names as follows
  * <ol>
  * <li>All "/" characters are replaced with "." characters.
  * <li>All characters above 0x7f are replaced with a string consisting
  *     of 'u' followed by 4 hex digits of the character code.
  * <li>All other characters are left unchanged.
  * </ol>
 **/

public
class Precompile
{
    // The location of the top-level directory. It defaults to the system
    // property cysaren.jitcache.directory if present, otherwise it is 
    // $(dirsep)tmp$(dirsep)jitcache, where $(dirsep) is the platform-specific
    // path separator character.

    private static final String DEFAULT_DIRECTORY =
        System.getProperty("cysaren.jitcache.directory",
            File.separator + "tmp" + File.separator + "jitcache"
        );

    private static
    OptionParser optionParser = new OptionParser("cysaren.jitcache.Precompile",
						 "[OPTIONS...] CLASS...",
						 new Option[]
						 {
						     new IntegerOption("optimization-level",
								       'O', 1, "set optimization level"),
						     new StringOption("machine",
								      'm', null, "set target machine"),
						     new StringOption("directory",
								      'D', DEFAULT_DIRECTORY, "set cache directory"),
						     new BooleanOption("break", 'b',
								       "insert breakpoints for all emitters"),
						     new BooleanOption("extended-precision", 'x',
								       "use extended precision numerics"),
						     new BooleanOption("trace",
								       't', "print trace messages for all emitters"),
						     new BooleanOption("verbose",
								       'v', "log emitter calls during compilation"),
						     new BooleanOption("count-cycles",
								       "count cycles per operation"),
						     new BooleanOption("count-methods",
								       "count cycles per method"),
						     new BooleanOption("standalone",
								       's', "use standalone metajava world"),
						     new BooleanOption("archives",
								       'a', "compile classes from named archives"),
						     new StringOption("classpath",
								      'c', null, "set class path"),
						     new BooleanOption("force-compilation",
								       'f', "ignore already compiled methods"),
						     new ArrayOption("method", "compile given method only"),
						     new BooleanOption("exit-on-completion",
								       "call System.exit when done"),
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

	Precompile precompiler = new Precompile(options);

	/*
	 * If the -archives option is given, the argument array should be taken to
	 * be the names of zipped or jarred archives from which to retrieve classes
	 * to compile. We compute the archive class list with the getArchiveClasses()
	 * method, giving it the non-option subarguments of the command arguments.
	 */

	String[] classes = options.getBooleanValue("archives")
	    ? getArchiveClasses(options.getArguments())
	    : options.getArguments();

	for (int i = 0; i < classes.length; i++)
	{
	    precompiler.compileClass(classes[i]);
	}

	// The status is 1 if any method failed with something other than a verification error. Without
	// this flag, the process is left to end on its own.
	if (options.getBooleanValue("exit-on-completion"))
	    System.exit(precompiler.success ? 0 : 1);
    }

    /** 
      * Compiles a single class with default options. A
      * MetaclassLoaderException is reported together with the class name
      * instead of being propagated; an IOException is ignored.
     **/

   public static
   void compileOneClass(String thisClass)
        throws CompilationException, IOException
   {
    String[] argument = new String[1];

    try {
      // The mangled form is printed and then loaded as the class name. Mangling it again for the
      // directory changes nothing, because the result has no '/' and no character above 0x7f.
      thisClass = mangleName(thisClass);
      argument[0] = thisClass;
      System.out.println("Precompile: working with "+argument[argument.length-1]);
      // Every other option takes its default, so output goes under DEFAULT_DIRECTORY.
      Precompile precompiler = new Precompile(optionParser.parseOrExit(argument));
      try {
        precompiler.compileClass(thisClass);
      }
      catch (MetaclassLoaderException e) {
        System.err.println("MetaclassLoaderException with "+thisClass);
      }
    }
    catch (IOException e) {
    }
   }

   /* The following fields are constant: */

    private
    boolean trace;

    private
    boolean debug;

    private
    boolean verbose;

    private
    boolean countCycles;

    private
    boolean countMethods;

    private
    boolean extendedPrecision;

    private
    boolean force;

    private
    String[] methodNames;

    private
    File cachedir;

    private
    JavaMachine machine;

    private 
    World world;

    private
    CompilerOptions compilerOptions = new CompilerOptions();

    private 
    boolean success = true;

    private
    Precompile(Options flags)
	throws CompilationException, IOException
    {
	this.trace = flags.getBooleanValue("trace");

	this.debug = flags.getBooleanValue("break");

	this.verbose = flags.getBooleanValue("verbose");

	this.countCycles = flags.getBooleanValue("count-cycles");

	this.countMethods = flags.getBooleanValue("count-methods");

	this.force = flags.getBooleanValue("force-compilation");

	this.methodNames = flags.getArrayValue("method");

	this.extendedPrecision = flags.getBooleanValue("extended-precision");

	this.cachedir = new File(flags.getStringValue("directory"));

	// The result of mkdirs is not relied on. The isDirectory check below catches both a failed
	// create and a plain file at this path.
	if (! this.cachedir.exists())
	    this.cachedir.mkdirs();

	if (! this.cachedir.isDirectory())
	    throw new Error(this.cachedir + ": invalid directory");

	this.compilerOptions.setOptimizationLevel(flags.getIntegerValue("optimization-level"));

	// Debug names are kept only when break, trace or verbose output could use them.
	if (! trace && ! debug && ! verbose)
	    this.compilerOptions.disableDebugNames();

	if (this.countCycles)
	    this.compilerOptions.enableCycleCounting();

	if (this.countMethods)
	    this.compilerOptions.enableMethodCounting();

	// Negative thresholds leave the compiler defaults in place.

	int inlining = flags.getIntegerValue("inlining-threshold");

	if (inlining >= 0)
	    compilerOptions.setInliningThreshold(inlining);

	int check = flags.getIntegerValue("check-threshold");

	if (check >= 0)
	    compilerOptions.setConsistencyCheckThreshold(check);

	// Precision is set explicitly either way, so leaving out the flag always selects standard
	// precision.
	if (this.extendedPrecision)
	    this.compilerOptions.enableExtendedPrecision();
	else
	    this.compilerOptions.disableExtendedPrecision();

	ProcessorInfo target = this.getTarget(flags);

	Driver driver = getDriver(target);

	this.machine = driver.getMachine(compilerOptions, target);
	
	// This can only be asked once the machine exists, so it must follow getMachine.
	if (this.machine.losesClassInitializations())
	    this.compilerOptions.disableStaticInlining();

	String classpath = flags.getStringValue("classpath");

	if (flags.getBooleanValue("standalone"))
	{
	    LayoutPolicy layoutPolicy = driver.getJDKLayoutPolicy();

	    if (classpath == null)
		this.world = new StandaloneWorld(layoutPolicy);
	    else
		this.world = new StandaloneWorld(classpath, layoutPolicy);
	}
	else
	{
	    // Only a standalone world accepts a class path. Otherwise the system world is always used.
	    if (classpath != null)
		throw new Error("setting class path requires standalone world");

	    this.world = JDKWorld.SYSTEM_WORLD;
	}
    }
    
    private
    void compileClass(String name)
	throws CompilationException
    {
	// The class is loaded before its directory is made, so a class that fails to load leaves no
	// empty directory.
	Metaclass metaclass = this.world.loadClass(name);

	System.out.println("Working with class "+name);

	// For example, "java/lang/String" becomes the directory "java.lang.String".
	File classdir = new File(this.cachedir, mangleName(name));

	if (! classdir.exists())
	    classdir.mkdirs();

	if (! classdir.isDirectory())
	    throw new Error(classdir + ": invalid directory");

	// A NoSuchElementException ends the walk silently. Methods not yet reached are not compiled,
	// and success is not cleared.
	try
	{
	    for (Enumeration e = metaclass.enumerateMethods(); e.hasMoreElements(); )
	    {
		Method method = (Method) e.nextElement();

		if (! exclude(method))
		{
		    // The signature keeps overloads apart. For example, "equals(Ljava/lang/Object;)Z" is
		    // stored as file "equals(Ljava.lang.Object;)Z" after mangling.
		    String entry = method.getName() + method.getSignature();

		    File cachefile = new File(classdir, mangleName(entry));

		    // An existing cache file is taken as current unless forced. No timestamps are
		    // compared.
		    if (this.force || ! cachefile.exists())
		    {
			this.compileMethod(method, cachefile);
		    }
		}
	    }
	}
	catch (NoSuchElementException ex)
	{
	}
    }

    private
    void compileMethod(Method method, File cachefile)
	throws CompilationException
    {
	if (method.isAbstract() || method.isNative())
	{
	    return;
	}

	try 
	{
	    System.out.println("Compiling " + method.getDefiningClass() + "." + method.getName());

	    JavaFlowgraph flowgraph = JavaFlowgraph.compileMethod(method, this.machine,
								  this.compilerOptions);

	    CodeStreamEmitter baseEmitter = (CodeStreamEmitter) this.machine.newEmitter(flowgraph);

	    JavaOpEmitter emitter = (JavaOpEmitter) baseEmitter;

	    // Wrapping order: cycle counting is innermost, then break or trace, then verbose
	    // outermost. Break wins if both break and trace are set.
	    if (this.countCycles)
	    {
		emitter = new CycleCountingEmitter(emitter);
	    }

	    if (this.debug)
	    {
		emitter = new DebugEmitter(emitter, new DebugAction()
					   {
					       public void emit(String message)
					       {
						   getEmitter().breakpoint(message);
					       }
					   });
	    }
	    else if (this.trace)
	    {
		emitter = new DebugEmitter(emitter, new DebugAction()
					   {
					       public void emit(String message)
					       {
						   getEmitter().printMessage(message);
					       }
					   });
	    }

	    if (this.verbose)
	    {
		emitter = new DebugEmitter(emitter, new DebugAction()
					   {
					       public void emit(String message)
					       {
						   System.err.println(message);
					       }
					   });
	    }

	    flowgraph.emit(emitter);

	    // Nothing is saved for a method whose compilation throws first, so a later run without
	    // force tries it again.
	    baseEmitter.finalizeCS();

	    CodeStream codeStream = baseEmitter.getCodeStream();

	    codeStream.saveCodeStream(cachefile.getPath());
	}
	catch (VerificationException e)
	{
	    // Verification failures are reported but leave success set. Any other Throwable also
	    // prints a stack trace and makes the exit status 1.
	    System.err.println(method.getQualifiedName() + ": " + e);
	}
	catch (Throwable e)
	{
	    System.err.println(method.getQualifiedName() + method.getSignature() + ": " + e);
	    e.printStackTrace();
	    this.success = false;
	}
    }

    private
    ProcessorInfo getTarget(Options options)
    {
	String name = options.getStringValue("machine");

	// Without -machine, code is generated for the processor the tool runs on.
	if (name == null)
	    return ProcessorInfo.forSelf();
	else
	    return ProcessorInfo.forName(name);
    }

    private
    Driver getDriver(ProcessorInfo target)
    {
	String arch = target.getArchitectureName();

	// The driver class is named after the architecture; for example, "x86" gives
	// "cysaren.machinecode.x86.Driver". Any failure becomes an Error naming the class.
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

    /**
      *  Replaces any non-7-bit chars in a string with 'u' followed by
      * four hex digits, and replaces slashes with dots.
     **/
    
    private static
    String mangleName(String name)
    {
	// Counting first lets names with no character above 0x7f skip the rebuild.
	int countUnis = 0;

	for (int i = name.length() - 1; i > -1; i--)
	{
	    if (name.charAt(i) > '\u007f')
	    countUnis += 1;
	}

	if (countUnis > 0)
	{
	    String newName = "";

	    for (int i = 0; i < name.length(); i++)
	    {
		char ch = name.charAt(i);

		if (ch > '\u007f')
		{
		    String trans = "000" + Integer.toHexString((int) ch);

		    trans = trans.substring(trans.length() - 4);

		    newName += "u" + trans;
		}
		else
		{
		    newName += ch;
		}
	    }

	    name = newName;
	}

	// Slashes are replaced after escaping. The result has no '/' and nothing above 0x7f, so
	// mangling twice gives the same name.
	return name.replace('/', '.');
    }

    /**
      * Helper method to decide whether to exclude a method from
      * consideration if an explicit method list was given by the user.
     **/

    private
    boolean exclude(Method method)
	throws MetaclassLoaderException
    {
	// With no -method option, every method is kept.
	if (this.methodNames == null)
	    return false;

	String name = method.getName();

	String unique = name + method.getSignature();

	for (int i = 0; i < this.methodNames.length; i++)
	{
	    // A bare name keeps all overloads of that name. A name with its signature keeps just that
	    // one.
	    if (name.equals(this.methodNames[i]) || unique.equals(this.methodNames[i]))
		return false;
	}

	return true;
    }

    /**
      * If we're doing an archive compilation, return all the classes in all the
      * archives.
     **/

    private static 
    String[] getArchiveClasses(String[] archives)
	throws IOException
    {
	String suffix = ".class";

	Vector all = new Vector();

	for (int i = 0; i < archives.length; i++)
	{
	    ZipFile archive = new ZipFile(archives[i]);

	    for (Enumeration e = archive.entries(); e.hasMoreElements(); )
	    {
		String name = ((ZipEntry)e.nextElement()).getName();

		if (name.endsWith(suffix))
		{
		    // For example, entry "java/lang/String.class" becomes class "java.lang.String".
		    // Non-class entries are ignored.
		    all.add(name.substring(0, name.length() - suffix.length())
			    .replace('/', '.'));
		}
	    }

	    archive.close();
	}

	String[] classes = new String[all.size()];

	all.copyInto(classes);

	return classes;
    }
}
