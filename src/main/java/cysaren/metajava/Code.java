package cysaren.metajava;

/**
 * The Code attribute of a method: limits, bytecode and exception table. Bytecode accessors take
 * an offset into the code; multi-byte operands are big-endian and need no alignment.
 */
public interface Code {

    /**
     * The class whose constant pool the bytecode's pool indices refer to.
     */
    Metaclass getDefiningClass();

    int getMaxStack();

    int getMaxLocals();

    int getCodeLength();

    /**
     * The byte at offset, 0 to 255.
     */
    int getBytecodeU1(int offset);

    /**
     * The byte at offset, sign-extended.
     */
    int getBytecodeI1(int offset);

    /**
     * The unsigned 16-bit value at offset.
     */
    int getBytecodeU2(int offset);

    /**
     * The signed 16-bit value at offset.
     */
    int getBytecodeI2(int offset);

    /**
     * The signed 32-bit value at offset.
     */
    int getBytecodeI4(int offset);

    /**
     * The exception table in class-file order; empty, never null, when there is none.
     */
    ExceptionHandler[] getExceptionHandlers();
}
