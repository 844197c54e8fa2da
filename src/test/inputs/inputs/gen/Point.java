package inputs.gen;

/**
 * Field access, a virtual call, and an abstract and a native method for the back ends.
 */
public abstract class Point {
    int x;
    int y;
    static int count;

    public int getX() {
        return x;
    }

    public void setY(int v) {
        y = v;
        count++;
    }

    public int sum() {
        return getX() + y;
    }

    public abstract int area();

    public native int hash();
}
