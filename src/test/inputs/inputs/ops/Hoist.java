package inputs.ops;

/**
 * Loops whose header tests a parameter the loop does not change.
 */
public class Hoist {
    static int scan(int[] a, int n) {
        int s = 0;
        for (int i = 0; ; i++) {
            if (n >= 0)
                return -1;
            if (i >= a.length)
                return s;
            s += a[i];
        }
    }

    /** Both exits meet before the loop's counter is read. */
    static int join(int[] a, int n) {
        int i = 0;
        for (; ; i++) {
            if (n < 0)
                break;
            if (i >= a.length)
                break;
        }
        return i;
    }
}
