package inputs.meta;

/**
 * Test input: methods with exception handlers (one, two and a finally) and one without.
 */
public class Handlers {
    int state;

    public int one(int[] a) {
        try {
            return a[0];
        } catch (NullPointerException e) {
            return -1;
        }
    }

    public int two(Object o, int[] a) {
        try {
            a[1] = ((String) o).length();
        } catch (ClassCastException e) {
            return 1;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 2;
        }
        return 0;
    }

    public void cleanup() {
        try {
            state = 1;
        } finally {
            state = 0;
        }
    }

    public int none() {
        return state;
    }
}
