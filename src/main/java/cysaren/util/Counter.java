/*
 * Pairs a unit name with a count; counters compare by unit name only and print as "3 items" or "1
 * item".
 */
package cysaren.util;

public class Counter {
    public Counter(String u, int c) {
	unit = u;
	count = c;
    }

    public String getUnitName() {
	return unit;
    }

    public int getCount() {
	return count;
    }

    private String unit;
    private int count;

    public int compareTo(Counter o) {
	return unit.compareTo(o.unit);
    }

    public String toString() {
	return ("" + count + " " + unit + ((count == 1) ? "" : "s"));
    }
}
