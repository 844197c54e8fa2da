/*
 * Compares the memory layout of each class named on the command line between the JDK's own world
 * and a standalone world built with the JDK32 layout policy. It prints any instance-size or
 * per-field offset disagreement. main loads each name in both worlds and passes the pair to
 * checkFieldOffsets. A load failure is printed, and the loop moves on to the next name. The two
 * worlds' fields are walked in parallel and paired by position.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

public class CheckFieldOffsets
{
	public static void main(String[] args)
	{
		World jdk = JDKWorld.SYSTEM_WORLD;
		World standalone = new StandaloneWorld(JDKLayoutPolicy.JDK32);

		for (int i=0; i<args.length; ++i)
		{
			try
			{
				checkFieldOffsets(jdk.loadClass(args[i]),
								  standalone.loadClass(args[i]));
			}
			catch (MetaclassLoaderException e)
			{
				System.out.println(args[i] + ": " + e);
			}
		}
	}

	private static void checkFieldOffsets(Metaclass c1, Metaclass c2)
		throws MetaclassLoaderException
	{
		System.out.println(c1);

		if (c1.getInstanceSize() != c2.getInstanceSize())
			System.out.println(c1+ ": size mismatch (" +
							   c1.getWorld()+ " " + c1.getInstanceSize() + ", " +
							   c2.getWorld()+ " " + c2.getInstanceSize() + ")");

		Enumeration e1 = c1.enumerateFields();
		Enumeration e2 = c2.enumerateFields();

		while (e1.hasMoreElements()) {
			Field f1 = (Field)e1.nextElement();
			Field f2 = (Field)e2.nextElement();

			// A name mismatch means the two enumerations are out of step, so every later pairing
			// would be meaningless; it aborts with an Error instead of printing.
			if (!f1.getName().equals(f2.getName()))
				throw new Error("field mismatch: " + f1 + " and " + f2);

			// Static fields have no instance offset, so they are checked by name only.
			if (f1.isStatic())
				continue;

			if (f1.getInstanceOffset() != f2.getInstanceOffset())
				System.out.println(c1+ "." +f1+ ": offset mismatch (" +
								   c1.getWorld()+ " " + f1.getInstanceOffset() + ", " +
								   c2.getWorld()+ " " + f2.getInstanceOffset() + ")");
		}
	}
}
