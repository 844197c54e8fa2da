/*
 * Lists, for each class named on the command line, every method whose exception handler table is
 * non-empty, together with the table's length. main loads each class into a standalone world using
 * the JDK32 layout policy and passes it to printExceptionTableSize. A class that fails to load is
 * printed with its error, and the loop moves on to the next name.
 */
package cysaren.tools;

import java.util.Enumeration;

import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;

public
class PrintExceptionTableSize
{
    public static
    void main(String[] args)
    {
	World world = new StandaloneWorld(JDKLayoutPolicy.JDK32);

	for (int i = 0; i < args.length; i++)
	{
	    try
	    {
		printExceptionTableSize(world.loadClass(args[i]));
	    }
	    catch (MetaclassLoaderException e)
	    {
		System.out.println(args[i] + ": " + e);
	    }
	}
    }

    private static
    void printExceptionTableSize(Metaclass c)
	throws MetaclassLoaderException
    {
	for (Enumeration e = c.enumerateMethods(); e.hasMoreElements(); )
	{
	    Method method = (Method) e.nextElement();

	    Code code = method.getCode();

	    if (code != null)
	    {
		ExceptionHandler[] handlers = code.getExceptionHandlers();

		// A null or empty handler array prints nothing, so methods without handlers stay out of
		// the output.
		if (handlers != null && handlers.length > 0)
		{
		    System.out.println(c + "." + method + " " + handlers.length);
		}
	    }
	}
    }
}
