package inputs.jdk;

/**
 * Input of the JDK-world tests: a subclass that reads an inherited field, overrides a method,
 * has an exception table (with a finally block) and loads constants of each kind.
 */
public class Derived extends Base {
    public double e;
    public short f;
    public Base next;

    public String name() {
        return "derived";
    }

    public int sum() {
        return a + f + twice();
    }

    public int hash(Named n) {
        return n.hashCode() + n.name().hashCode();
    }

    public int careful(int[] v) {
        try {
            return v[0] / a;
        } catch (RuntimeException ex) {
            return -1;
        } finally {
            count++;
        }
    }

    public Object constants() {
        long l = 1234567890123L;
        float x = 2.5f;
        double y = 3.25;
        int i = 100000;
        e = y + x + l + i;
        return "text";
    }
}
