/*
 * Square is a Shape whose area is its side squared; getSide is final.
 */
package inputs.ops;

public class Square implements Shape {
    private int side;

    public Square(int side) {
        this.side = side;
    }

    public int area() {
        return side * side;
    }

    public final int getSide() {
        return side;
    }
}
