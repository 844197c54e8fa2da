package inputs.gen;

/**
 * The tests patch the ireturn of bad (iload_3, ireturn) into an areturn, so that bad fails to
 * verify while good still compiles.
 */
public class Bad {
    public static int bad(int a, int b, int c, int d) {
        return d;
    }

    public static int good(int a) {
        return a + 1;
    }
}
