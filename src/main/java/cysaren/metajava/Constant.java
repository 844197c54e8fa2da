/*
 * Plain int values fixed by the class-file format, one per entry kind, read from the tag byte that
 * starts each pool entry.
 */
package cysaren.metajava;

/**
 * Tags of class-file constant pool entries.
 */
public interface Constant {
    int CONSTANT_Utf8 = 1;
    int CONSTANT_Integer = 3;
    int CONSTANT_Float = 4;
    /**
     * By the class-file format, Long and Double entries take two pool slots, so the next index is
     * unusable.
     */
    int CONSTANT_Long = 5;
    int CONSTANT_Double = 6;
    int CONSTANT_Class = 7;
    int CONSTANT_Fieldref = 9;
    int CONSTANT_Methodref = 10;
    int CONSTANT_InterfaceMethodref = 11;
    int CONSTANT_NameAndType = 12;
}
