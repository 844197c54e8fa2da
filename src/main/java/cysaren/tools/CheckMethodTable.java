/*
 * Compares the method table index that each instance method gets in the JDK's world and in a
 * standalone world using the JDK32 layout policy. It does this for every class named on the
 * command line and prints any disagreement. Methods from both worlds are enumerated in parallel
 * and paired by position. A name mismatch aborts with an Error.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

public class CheckMethodTable
{
	public static void main(String[] args)
	{
		World jdk = JDKWorld.SYSTEM_WORLD;
		World standalone = new StandaloneWorld(JDKLayoutPolicy.JDK32);

		for (int i=0; i<args.length; ++i)
		{
			try
			{
				checkMethodTable(jdk.loadClass(args[i]),
								 standalone.loadClass(args[i]));
			}
			catch (MetaclassLoaderException e)
			{
				System.out.println(args[i] + ": " + e);
			}
		}
	}

	private static void checkMethodTable(Metaclass c1, Metaclass c2)
		throws MetaclassLoaderException
	{
		System.out.println(c1);

		Enumeration e1 = c1.enumerateMethods();
		Enumeration e2 = c2.enumerateMethods();

		while (e1.hasMoreElements()) {
			Method m1 = (Method)e1.nextElement();
			Method m2 = (Method)e2.nextElement();

			if (!m1.getName().equals(m2.getName()))
				throw new Error("method mismatch: " + m1 + " and " + m2);

			// Static methods stop after the name check, so only instance methods are compared by
			// table index.
			if (m1.isStatic())
				continue;

			// Because getIndex turns any failure into -1, an index found in only one world shows
			// up as a mismatch against -1. Failures in both worlds compare equal and print
			// nothing.
			if (getIndex(m1) != getIndex(m2))
				System.out.println(c1+ "." +m1+ ": method table mismatch (" +
								   c1.getWorld()+ " " + getIndex(m1) + ", " +
								   c2.getWorld()+ " " + getIndex(m2) + ")");
		}
	}

	// Returns -1 if the method table index cannot be determined.
	private static int getIndex(Method m)
	{
		try
		{
			return m.getMethodTableIndex();
		}
		catch (Throwable t)
		{
			return -1;
		}
	}
}
