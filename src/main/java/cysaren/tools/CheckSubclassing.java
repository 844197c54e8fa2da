/*
 * Loads each class named on the command line in a standalone world with the JDK32 layout policy.
 * It reports any class whose direct superclass is concrete and outside the java. packages, and
 * prints load failures per name.
 */
package cysaren.tools;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

public class CheckSubclassing
{
	public static void main(String[] args)
	{
		World world = new StandaloneWorld(JDKLayoutPolicy.JDK32);

		for (int i=0; i<args.length; ++i)
		{
			try
			{
				checkSubclassing(world.loadClass(args[i]));
			}
			catch (MetaclassLoaderException e)
			{
				System.out.println(args[i] + ": " + e);
			}
		}
	}

	private static void checkSubclassing(Metaclass c)
		throws MetaclassLoaderException
	{
		Metaclass s = c.getSuperclass();

		// A null superclass means there is nothing to check.
		if (s == null || s.isAbstract() || inJavaLibrary(s))
			return;
		else
			System.out.println(c + " subclasses non-abstract class " + s);
	}

	private static boolean inJavaLibrary(Metaclass c)
	{
		// This is a plain name-prefix test, so java.util.Vector counts as library but
		// javax.swing.JPanel does not.
		return c.getName().startsWith("java.");
	}
}
