/*
 * Calls a named procedure on the fake target for its effects. The arguments serve as the op's
 * sources, neither side-effect freedom nor purity is claimed, and emit passes the argument
 * locations to FakeEmitter.call.
 */
package cysaren.compiler.fake;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;

/**
 * A call of a named procedure with the given arguments; it has side effects and no result.
 */
public class ProcedureCall extends StatementOp
{
  private String name;
  private Value[] args;

  public ProcedureCall(String name, Value[] args)
  {
    this.name = name;
    // args is kept, not copied, so setSource also changes the array the caller passed in.
    this.args = args;
  }

  public String getName()
  {
    return name;
  }

  public int getSourceCount()
  {
    return args.length;
  }

  public Value getSource(int index)
  {
    return args[index];
  }

  protected void setSource(int index, Value value)
  {
    args[index] = value;
  }

  public boolean isSideEffectFree()
  {
    return false;
  }

  public boolean isPure()
  {
    return false;
  }

  public void emit(Emitter emitter)
  {
    ((FakeEmitter) emitter).call(name, Value.getLocations(args));
  }

  public void printTo(PrintWriter stream)
  {
    // Prints e.g. f(a, b); with no arguments just f().
    stream.print(name + "(");
    for (int i = 0; i < args.length; i++)
    {
      if (i > 0)
        stream.print(", ");
      args[i].printTo(stream);
    }
    stream.print(")");
  }

  public void verify()
  {
  }
}
