package cysaren.metajava;

/**
 * Class-file access_flags bits. Some bits mean different things for classes and members.
 */
public interface Flag {
    int ACC_PUBLIC = 0x0001;
    int ACC_PRIVATE = 0x0002;
    int ACC_PROTECTED = 0x0004;
    int ACC_STATIC = 0x0008;
    int ACC_FINAL = 0x0010;
    int ACC_SUPER = 0x0020;          // classes
    int ACC_SYNCHRONIZED = 0x0020;   // methods
    int ACC_VOLATILE = 0x0040;       // fields
    int ACC_TRANSIENT = 0x0080;      // fields
    int ACC_NATIVE = 0x0100;
    int ACC_INTERFACE = 0x0200;
    int ACC_ABSTRACT = 0x0400;
}
