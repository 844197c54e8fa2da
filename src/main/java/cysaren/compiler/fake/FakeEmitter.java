/*
 * Implements the emitter by printing one readable pseudo-assembly line per call to a PrintStream
 * instead of producing machine code, so compiled output can be inspected as text. The function
 * header and labels start at column zero, while instructions are indented two spaces. Labels are
 * FakeLabel objects named either by the caller or from a counter kept per emitter.
 */
package cysaren.compiler.fake;

import java.io.PrintStream;

import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.ssakit.Node;

public class FakeEmitter implements Emitter
{
  public FakeEmitter(PrintStream stream, Frame frame)
  {
    this.stream = stream;
  }

  public void printMessage(String message)
  {
    stream.println("  print(\"" + message + "\")");
  }

  public void breakpoint(String message)
  {
    stream.println("  break(\"" + message + "\")");
  }

  public void comment(String string)
  {
    stream.println("  // " + string);
  }


  /**
   * Counter for unnamed labels: the first newLabel() call on an emitter yields label0, the next
   * label1, and so on.
   */
  private int anon = 0;

  private PrintStream stream;

  public Label newLabel()
  { return new FakeLabel("label" + (anon++)); }

  public Label newLabel(String name)
  { return new FakeLabel(name);  }

  /**
   * Prints the header as name(a, b) using each location's toString. With no parameters it prints
   * name().
   */
  public void entry(String name, Location[] parameters)
  {
    stream.print(name + "(");
    for (int i = 0; i < parameters.length; i++)
    {
      if (i > 0)
        stream.print(", ");
      stream.print(parameters[i]);
    }
    stream.println(")");
  }

  /**
   * Nothing is printed to mark the end of a function.
   */
  public void end()
  {		
  }

  /**
   * Only the locations are printed. With no return values the line is "  return " with nothing
   * after it.
   */
  public void returnAndExit(Type[] types, Location[] returnValues)
  {
    stream.print("  return ");
    for (int i = 0; i < returnValues.length; i++)
    {
      if (i > 0)
        stream.print(", ");
      stream.print(returnValues[i]);
    }
    stream.println();
  }

  public void label(Label label)
  {
    stream.println("" + label + ":");
  }

  public void copy(Location dest, Location source)
  {
    stream.println("  " + dest + " := " + source);
  }

  public void jump(Label dest)
  {
    stream.println("  goto " + dest);
  }

  public void ifZeroJump(Location value, Node dest)
  {
    stream.println("  if (" + value + " == 0) goto " + dest);

  }

  public void ifNotZeroJump(Location value, Node dest)
  {
    stream.println("  if (" + value + " != 0) goto " + dest);
  }

  public void binaryOp(Location dest, Location source1,
                       String name, Location source2)
  {
    stream.println("  " + dest + " := " + source1 + " " + name + " " + source2);
  }

  public void call(String name, Location[] sources)
  {
    stream.print("  " + name + "(");
    for (int i = 0; i < sources.length; i++)
    {
      if (i > 0)
        stream.print(", ");
      stream.print(sources[i]);
    }
    stream.println(")");
  }

  public void loadConstant(Location dest, int value)
  {
    stream.println("  " + dest + " := " + value);
  }
  
  public void markLoopEntry()
  {
    stream.println("  <loop entry>");
  }

}
