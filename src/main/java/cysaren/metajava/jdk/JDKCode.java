package cysaren.metajava.jdk;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.CommonCode;

/**
 * The code of one method slot of a JDK class: stack and local sizes, bytecode and exception table,
 * fetched natively once when the object is made. Pool indices in the bytecode refer to the
 * definer's constant pool.
 */
final class JDKCode extends CommonCode {
  JDKCode(JDKMetaclass definer, int slot) {
    this.definer = definer;
    this.slot = slot;
    maxStack = getNativeMaxStack();
    maxLocals = getNativeMaxLocals();
    bytecode = getNativeBytecode();
    // Four values an entry: start, end, handler and catch type index.
    int[] table = getNativeExceptionTable();
    handlers = new ExceptionHandler[table.length / 4];
    for (int i = 0; i < handlers.length; i++)
      handlers[i] = new JDKExceptionHandler(table[4 * i], table[4 * i + 1],
                                            table[4 * i + 2], table[4 * i + 3]);
  }

  private final JDKMetaclass definer;
  private final int slot;

  public Metaclass getDefiningClass() { return definer; }

  private native int getNativeMaxStack();
  private native int getNativeMaxLocals();
  private native byte[] getNativeBytecode();
  private native int[] getNativeExceptionTable();

  /**
   * One exception table entry; catch type index 0 catches everything, like a finally block.
   */
  private static final class JDKExceptionHandler implements ExceptionHandler {
    JDKExceptionHandler(int startPC, int endPC, int handlerPC, int exceptionIndex) {
      this.startPC = startPC;
      this.endPC = endPC;
      this.handlerPC = handlerPC;
      this.exceptionIndex = exceptionIndex;
    }

    private final int startPC, endPC, handlerPC, exceptionIndex;
    private Metaclass exception = null;

    public int getStartPC()        { return startPC; }
    public int getEndPC()          { return endPC; }
    public int getHandlerPC()      { return handlerPC; }
    public int getExceptionIndex() { return exceptionIndex; }

    public boolean catchesAllExceptions() { return exceptionIndex == 0; }

    /**
     * Looked up once and cached: index 0 gives Throwable, otherwise the class at the index in
     * definer's pool.
     */
    public Metaclass getException(Metaclass definer) throws MetaclassLoaderException {
      if (exception == null)
        exception = exceptionIndex == 0
          ? definer.getWorld().getThrowableClass()
          : (Metaclass)definer.getConstantClass(exceptionIndex);
      return exception;
    }
  }
}
