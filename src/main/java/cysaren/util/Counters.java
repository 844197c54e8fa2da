/*
 * Keeps counters in a Vector sorted by unit name, inserting each new counter before the first
 * existing one whose name is equal or greater, so a duplicate name lands ahead of earlier ones.
 * print right-aligns every count to the widest count, and find returns the first counter with a
 * given name or throws an Error.
 */
package cysaren.util;

import java.io.PrintStream;

public class Counters {
    public Counters() {
    }

    private Vector counters = new Vector();

    public void add(Counter c) {
	int pos = 0;
	// pos advances with i, so after the loop it is the insertion point, or the size when every
	// existing counter sorts before c.
	for (int i = 0, n = counters.size(); i < n; i++, pos++) {
	    if (c.compareTo((Counter) counters.get(i)) <= 0) {
		break;
	    }
	}
	counters.insertElementAt(c, pos);
    }

    public void add(String name, int count) {
	add(new Counter(name, count));
    }

    private int getWidth(Counter c) {
	return String.valueOf(c.getCount()).length();
    }

    public void print(PrintStream stream, String indent) {
	// Starts at 1, so an empty list needs no padding; counts 5 and 120 give width 3, printing "  5
	// ..." and "120 ...".
	int maxWidth = 1;
	for (int i = 0, n = counters.size(); i < n; i++) {
	    int width = getWidth((Counter) counters.get(i));
	    if (width > maxWidth) {
		maxWidth = width;
	    }
	}
	for (int i = 0, n = counters.size(); i < n; i++) {
	    stream.print(indent);
	    Counter counter = (Counter) counters.get(i);
	    int width = getWidth(counter);
	    for (int j = width; j < maxWidth; j++) {
		stream.print(' ');
	    }
	    stream.println(counter);
	}
    }

    public void print(PrintStream stream) {
	print(stream, "");
    }

    public Counter find(String name) {
	for (int i = 0, n = counters.size(); i < n; i++) {
	    Counter counter = (Counter) counters.get(i);
	    if (counter.getUnitName().equals(name)) {
		return counter;
	    }
	}
	throw new Error(name + " counter not found");
    }
}
