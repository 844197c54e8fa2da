package inputs.jdk;

/**
 * Input of the JDK-world tests: an interface the classes implement.
 */
public interface Named {
    String name();
}
