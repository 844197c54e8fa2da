package inputs.meta;

/**
 * Test input: the abstract root of a small hierarchy with overrides.
 */
public abstract class Shape implements Named {
    int x;
    int y;

    public abstract int area();

    public String name() {
        return "shape";
    }

    public String toString() {
        return name();
    }

    static Shape unit() {
        return new Square(1);
    }
}
