package inputs.ops;

/**
 * A class with a static initializer, so its static fields need it run first.
 */
public class Table {
    static int a = 1;
    static int b = 2;
}
