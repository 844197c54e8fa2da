package cysaren.metajava.common;

import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;

/** The code of a method as both worlds hold it once read: limits, bytecode and exception
 * table. Subclasses fill the fields in their constructors.
 */
public abstract class CommonCode implements Code {
  protected int maxStack;
  protected int maxLocals;
  protected byte[] bytecode;
  protected ExceptionHandler[] handlers;

  public int getMaxStack()   { return maxStack; }
  public int getMaxLocals()  { return maxLocals; }
  public int getCodeLength() { return bytecode.length; }

  public int getBytecodeU1(int offset) {
    return bytecode[offset] & 0xff;
  }
  public int getBytecodeI1(int offset) {
    return bytecode[offset];
  }
  public int getBytecodeU2(int offset) {
    return (getBytecodeU1(offset) << 8) | getBytecodeU1(offset + 1);
  }
  public int getBytecodeI2(int offset) {
    return (short)getBytecodeU2(offset);
  }
  public int getBytecodeI4(int offset) {
    return (getBytecodeU2(offset) << 16) | getBytecodeU2(offset + 2);
  }

  public ExceptionHandler[] getExceptionHandlers() { return handlers; }
}
