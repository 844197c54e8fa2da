package inputs.gen;

/**
 * An int loop for the back ends.
 */
public class Loop {
    public static int sum(int n) {
        int s = 0;
        for (int i = 0; i < n; i++)
            s += i;
        return s;
    }
}
