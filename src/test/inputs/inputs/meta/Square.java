package inputs.meta;

/**
 * Test input: its direct superclass, Rectangle, is concrete and outside java.
 */
public class Square extends Rectangle {
    double diagonal;

    public Square(int side) {
        super(side, side);
    }

    public String name() {
        return "square";
    }

    public int side() {
        return width;
    }
}
