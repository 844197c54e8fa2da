/*
 * Releases the monitor of an object. isSideEffectFree and isPure both return false, so the op is
 * never reported as free of effects. emit passes the object's location to exitMonitor.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;

/**
 * Leaves the monitor of a non-null object.
 */
public class MonitorExit extends MonitorOp {
  public MonitorExit(Value object) {
    super(object);
  }

  public String getName() {
    return "monitorexit";
  }

  public boolean isSideEffectFree() {
    return false;
  }

  public boolean isPure() {
    return false;
  }

  public void emit(Emitter emitter) throws CodeGenerationException {
    ((JavaOpEmitter) emitter).exitMonitor(object.getLocation());
  }
}
