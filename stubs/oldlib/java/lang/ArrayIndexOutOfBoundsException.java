/*
 * Stand-in for java.lang.ArrayIndexOutOfBoundsException of the old (JDK 1.1) class library, compiled to class-file
 * version 45.3 for cysaren's standalone world, which reads no other version. It holds only
 * what the jobs and the test inputs load.
 */
package java.lang;

public class ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException {
    public ArrayIndexOutOfBoundsException() {
    }
}
