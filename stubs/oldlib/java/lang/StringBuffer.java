/*
 * Stand-in for java.lang.StringBuffer of the old (JDK 1.1) class library, compiled to class-file
 * version 45.3 for cysaren's standalone world, which reads no other version. It holds only
 * what the jobs and the test inputs load. It is used by string concatenation.
 */
package java.lang;

public final class StringBuffer {
    public StringBuffer(String str) {
        append(str);
    }

    public native StringBuffer append(String str);

    public native StringBuffer append(int i);

    public native String toString();
}
