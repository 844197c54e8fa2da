/*
 * An abstract single-source statement op that holds the monitored object value, exposes it as
 * source 0 only, and prints as its name followed by that value.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public abstract class MonitorOp extends StatementOp {

  public MonitorOp(Value object) {
    this.object = object;
  }

  public int getSourceCount() {
    return 1;
  }

  public Value getSource(int n) {
    CompilerObject.assert_(0 == n);
    return object;
  }

  protected void setSource(int n, Value value) {
    CompilerObject.assert_(0 == n);
    object = value;
  }

  public void verify() throws VerificationException { }

  public void printTo(PrintWriter stream) {
    stream.print(new StringBuffer().append(getName()).append(" ").append(object).toString());
  }

  protected Value object;

}
