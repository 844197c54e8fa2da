package cysaren.tools;

import java.io.File;
import java.util.Vector;

import sun.tools.javac.Main;

/**
  *  A simple, incremental compiler driver.
  *
 **/
public
class JCompile
{
    /**
     * Above this many stale sources, only a count is printed instead of each name.
     */
    static
    final
    int PRINT_FILES_MAX = 10;

    static
    final
    String sourceSuffix = ".java";

    static
    final
    String objectSuffix = ".class";

    /**
      * Main entry point.  Takes a list of java files and compiles only
      * those that need regeneration by comparing against the date on
      * corresponding .class files.  Any non-java files in the argument
      * list are passed along to the compiler untouched.
     **/

    public static
    void main(String[] args)
    {
	Vector newArgs = new Vector();

	Vector sources = new Vector();

	for (int i = 0; i < args.length; i++)
	{
	    String arg = args[i];
	    
	    if (arg.endsWith(sourceSuffix))
	    {
		// Sources that are already up to date are dropped entirely, so javac never sees them.
		if (needToCompile(arg))
		{
		    newArgs.addElement(arg);

		    sources.addElement(arg);
		}
	    }
	    else if (arg.endsWith(objectSuffix))
	    {
		System.err.println(arg + ": ignoring object file");
	    }
	    else
	    {
		// Options and other non-source arguments reach javac in their original order, mixed with
		// the stale sources.
		newArgs.addElement(arg);
	    }
	}

	// If no source is stale, javac is not invoked at all, even when other arguments were given.
	if (sources.size() > 0)
	{
	    if (sources.size() <= PRINT_FILES_MAX)
	    {
		for (int i = 0; i < sources.size(); i++)
		    System.out.println(sources.elementAt(i));
	    }
	    else
	    {
		System.out.println("(compiling " + sources.size() + " files)");
	    }

	    String[] javacArgs = new String[newArgs.size()];
	    
	    newArgs.copyInto(javacArgs);

	    Main.main(javacArgs);
	}
    }

    /**
      * Helper method to decide whether to compile a given file.  If the
      * named file doesn't exist, we give an error immediately.
      * Otherwise, we compile iff the corresponding .class file doesn't
      * exist or is older than the source file.
     **/

    static
    boolean needToCompile(String source)
    {
	// Only called for names ending in ".java". For example, "a/B.java" gives base "a/B", so the
	// class file is expected beside the source as "a/B.class".
	String base = source.substring(0, source.lastIndexOf(sourceSuffix));

	File sourceFile = new File(source);

	// A missing source aborts the whole run before anything is compiled.
	if (! sourceFile.exists())
	    throw new Error(sourceFile + ": file not found");

	File objectFile = new File(base + objectSuffix);

	// The comparison is strict, so a class file with the same timestamp as its source counts as
	// current.
	if (! objectFile.exists())
	    return true;
	else
	    return objectFile.lastModified() < sourceFile.lastModified();
    }
}
