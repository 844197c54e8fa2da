/*
 * Prints the qualified name of each field that is neither private nor final, for every class named
 * on the command line, loading classes from the system JDK world. A class that fails to load is
 * printed with its error, and the remaining names still run.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.metajava.jdk.JDKWorld;

public
class PrintExposedMutableFields
{
    public static
    void main(String[] args)
    {
	World world = JDKWorld.SYSTEM_WORLD;

	for (int i = 0; i < args.length; i++)
	{
	    try
	    {
		printExposedMutableFields(world.loadClass(args[i]));
	    }
	    catch (MetaclassLoaderException e)
	    {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static
    void printExposedMutableFields(Metaclass c)
	throws MetaclassLoaderException
    {
	for (Enumeration e = c.enumerateFields(); e.hasMoreElements(); )
	{
	    Field field = (Field) e.nextElement();

	    // Protected, package and public fields are all printed, since private is the only access
	    // level excluded.
	    if (! field.isPrivate() && ! field.isFinal())
	    {
		System.out.println(field.getQualifiedName());
	    }
	}
    }
}
