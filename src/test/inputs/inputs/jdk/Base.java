package inputs.jdk;

/**
 * Input of the JDK-world tests: fields of several sizes and accesses, a static initializer,
 * an overloaded method, a final and a private method.
 */
public class Base implements Named {
    public int a;
    protected long b;
    Object c;
    private boolean d;
    public static int count;
    static final String LABEL = "base";

    static {
        count = 3;
    }

    public Base() {
        a = 1;
    }

    public String name() {
        return LABEL;
    }

    public void add(int x) {
        a += x;
    }

    public void add(long x) {
        b += x;
    }

    public final int twice() {
        return hidden() + a * 2;
    }

    private int hidden() {
        return d ? 1 : 0;
    }

    public static int total(int n) {
        return n + count;
    }
}
