/*
 * Prints the instance offset of each non-static field of every class named on the command line,
 * one "class.field offset" line per field, loading classes from the system JDK world. A load
 * failure prints the error and moves on.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;

public
class PrintFieldOffsets
{
    public static
    void main(String[] args)
    {
	World world = JDKWorld.SYSTEM_WORLD;

	for (int i = 0; i < args.length; i++)
	{
	    try
	    {
		printFieldOffsets(world.loadClass(args[i]));
	    }
	    catch (MetaclassLoaderException e)
	    {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static
    void printFieldOffsets(Metaclass c)
	throws MetaclassLoaderException
    {
	for (Enumeration e = c.enumerateFields(); e.hasMoreElements(); )
	{
	    Field field = (Field) e.nextElement();

	    // Static fields are skipped, so only instance fields have their offset printed.
	    if (! field.isStatic())
	    {
		System.out.println(c + "." + field + " " + field.getInstanceOffset());
	    }
	}
    }
}
