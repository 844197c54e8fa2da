package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.CommonCode;

/**
 * The body of a Code attribute: max_stack, max_locals, the bytecode, the exception table and
 * attributes of its own, which are skipped.
 */
final class StandaloneCode extends CommonCode implements AttributeReader {
    private StandaloneMetaclass definer;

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
}
