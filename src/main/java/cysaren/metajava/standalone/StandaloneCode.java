package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;

/**
 * The body of a Code attribute: max_stack, max_locals, the bytecode, the exception table and
 * attributes of its own, which are skipped.
 */
final class StandaloneCode implements Code, AttributeReader {
    private StandaloneMetaclass definer;
    private int maxStack;
    private int maxLocals;
    private byte[] bytecode;
    private ExceptionHandler[] handlers;

    StandaloneCode(StandaloneMetaclass definer, DataInput stream)
            throws MetaclassLoaderException, IOException {
        this.definer = definer;
        maxStack = stream.readUnsignedShort();
        maxLocals = stream.readUnsignedShort();
        int length = stream.readInt();
        definer.check(length > 0, "bad code length: " + (length & 0xffffffffL));
        bytecode = new byte[length];
        stream.readFully(bytecode);
        handlers = new ExceptionHandler[stream.readUnsignedShort()];
        for (int i = 0; i < handlers.length; i++)
            handlers[i] = new StandaloneExceptionHandler(stream);
        definer.readAttributes(this, stream);
    }

    /**
     * LineNumberTable, LocalVariableTable and the rest are not kept.
     */
    public AttributeHandler attributeHandler(String name) {
        return null;
    }

    public Metaclass getDefiningClass() { return definer; }

    public int getMaxStack() { return maxStack; }

    public int getMaxLocals() { return maxLocals; }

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
        return (bytecode[offset] << 8) | getBytecodeU1(offset + 1);
    }

    public int getBytecodeI4(int offset) {
        return (getBytecodeU2(offset) << 16) | getBytecodeU2(offset + 2);
    }

    public ExceptionHandler[] getExceptionHandlers() { return handlers; }
}
