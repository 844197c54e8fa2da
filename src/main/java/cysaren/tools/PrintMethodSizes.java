/*
 * Loads each command-line class through the JDK system world and prints one line per method with
 * its bytecode length. Native and abstract methods are skipped because they carry no code. Load
 * failures go to standard error, the loop continues, and the process ends with exit status 0.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;

/**
* For each class given on command-line, prints out the sizes
* of all the methods in that class.
*/
public class PrintMethodSizes {
    public static void main(String[] args) {
	World world = JDKWorld.SYSTEM_WORLD;
	for (int i = 0; i < args.length; i++) {
	    try {
		Metaclass c = world.loadClass(args[i]);
		printMethodSizes(c);
	    } catch (MetaclassLoaderException e) {
		System.err.println(args[i] + ": " + e);
	    }
	}
	System.exit(0);
    }

    private static void printMethodSizes(Metaclass c)
	throws MetaclassLoaderException
    {
	Enumeration e = c.enumerateMethods();
	while (e.hasMoreElements()) {
	    Method method = (Method)e.nextElement();
	    if (method.isNative() || method.isAbstract()) {
		continue;
	    }
	    // Stays "??" when reading the code or its length throws anything, so one unreadable method
	    // does not stop the listing.
	    String size = "??";
	    try {
		size = Integer.toString(method.getCode().getCodeLength());
	    } catch (Throwable t) {
		t = null;
	    }
	    System.out.println(c + "." + method + " " + size);
	}
    }
}
