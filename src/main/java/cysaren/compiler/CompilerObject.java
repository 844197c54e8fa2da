package cysaren.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

/**
 * The root of the compiler's own objects: types, values, nodes, ops and the structures built on
 * them. It gives every one a name, a printed form and the assertion check.
 */
public abstract class CompilerObject
{
  /**
   * Throws AssertionFailure when the condition does not hold.
   */
  public static void assert_(boolean condition)
  {
    if (!condition)
      throw new AssertionFailure();
  }

  /**
   * The short name of the class, e.g. "Goto" for cysaren.ssakit.Goto. Subclasses give better ones.
   */
  public String getName()
  {
    String name = getClass().getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /**
   * Prints the name. Subclasses print their full form.
   */
  public void printTo(PrintWriter stream)
  {
    stream.print(getName());
  }

  /**
   * The text that printTo writes, so objects can be put into messages.
   */
  public String toString()
  {
    StringWriter buffer = new StringWriter();
    PrintWriter stream = new PrintWriter(buffer);
    printTo(stream);
    stream.flush();
    return buffer.toString();
  }

  /**
   * Prints the elements separated by ", ".
   */
  protected static void printEnumeration(PrintWriter stream, Enumeration e)
  {
    boolean first = true;
    while (e.hasMoreElements())
    {
      if (!first)
	stream.print(", ");
      first = false;
      stream.print(e.nextElement());
    }
  }
}
