/*
 * Rectangle is a concrete Shape with an int width and a long height; it reports its area, its name
 * and whether its two sides are equal.
 */
package inputs.meta;

/**
 * Test input: a concrete class that Square extends.
 */
public class Rectangle extends Shape {
    int width;
    long height;

    public Rectangle(int width, long height) {
        this.width = width;
        this.height = height;
    }

    public int area() {
        // height is cast to int before the multiply, so its high 32 bits are dropped, and the
        // product wraps as int arithmetic.
        return width * (int) height;
    }

    public String name() {
        return "rectangle";
    }

    private void reset() {
        width = 0;
    }

    public boolean isSquare() {
        // width is widened to long for the comparison, so the two sides are compared exactly.
        return width == height;
    }
}
