package inputs.ops;

/**
 * An interface, for interface calls and an abstract method.
 */
public interface Shape {
    int area();
}
