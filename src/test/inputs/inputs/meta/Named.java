package inputs.meta;

/**
 * Test input: an interface the shapes implement.
 */
public interface Named {
    String name();
}
