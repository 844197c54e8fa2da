/*
 * Acquires the monitor of an object. isSideEffectFree and isPure both return false, so the op is
 * never reported as free of effects. emit passes the object's location to enterMonitor.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;

/**
 * Enters the monitor of a non-null object.
 */
public class MonitorEnter extends MonitorOp {
  public MonitorEnter(Value object) {
    super(object);
  }

  public String getName() {
    return "monitorenter";
  }

  public boolean isSideEffectFree() {
    return false;
  }

  public boolean isPure() {
    return false;
  }

  public void emit(Emitter emitter) throws CodeGenerationException {
    ((JavaOpEmitter) emitter).enterMonitor(object.getLocation());
  }
}
