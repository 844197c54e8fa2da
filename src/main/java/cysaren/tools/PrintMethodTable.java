/*
 * Loads each command-line class into a standalone world laid out by the JDK32 policy and prints
 * every non-static method with its method table index. Static methods are skipped before any
 * lookup. A failed load prints the exception on standard output, and processing goes on with the
 * next name.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

/**
* For each class given on command-line, prints out all the
* method table indices.
*/
public class PrintMethodTable {
    public static void main(String[] args) {
	World world =
	new StandaloneWorld(JDKLayoutPolicy.JDK32);
	for (int i = 0; i < args.length; i++) {
	    try {
		Metaclass c = world.loadClass(args[i]);
		printMethodTable(c);
	    } catch (MetaclassLoaderException e) {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static void printMethodTable(Metaclass c)
	throws MetaclassLoaderException
    {
	Enumeration e = c.enumerateMethods();
	while (e.hasMoreElements()) {
	    Method method = (Method)e.nextElement();
	    if (method.isStatic()) {
		continue;
	    }
	    // Left as "<unassigned>" when getMethodTableIndex throws; any Throwable is swallowed, and
	    // the method is still printed.
	    String index = "<unassigned>";
	    try {
		index = Integer.toString(method.getMethodTableIndex());
	    } catch (Throwable t) {
		t = null;
	    }
	    System.out.println(c + "." + method + " " + index);
	}
    }
}
