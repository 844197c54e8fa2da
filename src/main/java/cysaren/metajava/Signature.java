package cysaren.metajava;

/**
 * Characters of field and method descriptors.
 */
public interface Signature {
    char SIGC_BYTE = 'B';
    char SIGC_CHAR = 'C';
    char SIGC_DOUBLE = 'D';
    char SIGC_FLOAT = 'F';
    char SIGC_INT = 'I';
    char SIGC_LONG = 'J';
    char SIGC_CLASS = 'L';
    char SIGC_ENDCLASS = ';';
    char SIGC_SHORT = 'S';
    char SIGC_BOOLEAN = 'Z';
    char SIGC_VOID = 'V';
    char SIGC_ARRAY = '[';
    char SIGC_METHOD = '(';
    char SIGC_ENDMETHOD = ')';
    char SIGC_PACKAGE = '/';
}
