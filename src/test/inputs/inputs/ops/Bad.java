package inputs.ops;

/**
 * Made invalid by the tests, which patch its iload_0 into aload_0.
 */
public class Bad {
    static int wrong(int a) {
        return a + 12345;
    }
}
