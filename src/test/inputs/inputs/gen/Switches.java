package inputs.gen;

/**
 * A table switch and a lookup switch for the back ends.
 */
public class Switches {
    public static int table(int v) {
        switch (v) {
        case 1: return 10;
        case 2: return 20;
        case 3: return 30;
        case 4: return 40;
        default: return 0;
        }
    }

    public static int lookup(int v) {
        switch (v) {
        case -1000: return 1;
        case 7: return 2;
        case 100000: return 3;
        default: return 4;
        }
    }
}
