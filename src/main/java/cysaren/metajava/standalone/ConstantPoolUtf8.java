package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

/**
 * Text in the class file's modified UTF-8: names, descriptors and string values.
 */
class ConstantPoolUtf8 extends ConstantPoolItem {
    private String value;

    ConstantPoolUtf8(String value) {
        this.value = value;
    }

    String getValue() { return value; }

    int getTag() { return CONSTANT_Utf8; }

    static ConstantPoolItem read(DataInput stream) throws IOException {
        return new ConstantPoolUtf8(stream.readUTF());
    }

    public String toString() {
        return new StringBuffer().append("utf8 ").append(value).toString();
    }
}
