/*
 * Branches the fake target on one int value: nonzero goes to thenNode, zero to elseNode. It prints
 * as "value != 0" and emits each jump direction through FakeEmitter.
 */
package cysaren.compiler.fake;

import java.io.PrintWriter;

import cysaren.compiler.Emitter;
import cysaren.ssakit.Node;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;

/**
 * if (value != 0) goto then else goto else.
 */
public class IfNotZero extends SingleValueIf
{
  public IfNotZero(Value value, Node thenNode, Node elseNode)
  {
    super(value, thenNode, elseNode);
  }

  public void emitTrueJump(Emitter emitter, Node dest)
  {
    ((FakeEmitter) emitter).ifNotZeroJump(value.getLocation(), dest);
  }

  /**
   * The exact negation of emitTrueJump: jumps to dest when value is zero.
   */
  public void emitFalseJump(Emitter emitter, Node dest)
  {
    ((FakeEmitter) emitter).ifZeroJump(value.getLocation(), dest);
  }

  protected void printCondition(PrintWriter stream)
  {
    value.printTo(stream);
    stream.print(" != 0");
  }

  public void verify()
  {
  }
}
