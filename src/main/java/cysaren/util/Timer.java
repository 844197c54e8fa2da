/*
 * Abstract base for hierarchical timers in a TimerTree: subclasses supply the clock through
 * startClock, stopAndReadClock and clockIsRunning, plus unit names, while this class adds up
 * readings in time across stop and restart cycles. getTime reads a running clock by stopping it,
 * taking the total and starting it again. print writes one indented line per timer with its share
 * of the parent's time and rates against baseline counters, then recurses into children and
 * reports leftover time as unaccounted.
 */
package cysaren.util;

import java.io.PrintStream;
import java.util.Enumeration;

public abstract class Timer {
    Timer(TimerTree tree, Timer parent, String name) {
	this.tree = tree;
	this.parent = parent;
	this.name = name;
    }

    public abstract Timer newTimer(TimerTree tree, Timer parent, String name);

    String getName() {
	return name;
    }

    public abstract String getTimerUnits();

    public String getRatioUnits() {
	return getTimerUnits();
    }

    public int getRatioMultiplier() {
	return 1;
    }

    protected abstract void startClock();

    protected abstract long stopAndReadClock();

    protected abstract boolean clockIsRunning();

    private TimerTree tree;
    private String name;
    private long time = 0; // in timer units
    private Timer parent;

    /**
     * Only a running clock is read, so repeated stop calls do not add an interval twice.
     */
    public final void stop() {
	if (clockIsRunning()) {
	    time += stopAndReadClock();
	}
    }

    public final void restart() {
	if (!clockIsRunning()) {
	    startClock();
	}
    }

    /**
     * Stopping first folds the running interval into time; the clock is then restarted, so callers
     * get a current total without ending the measurement.
     */
    public final long getTime() {
	boolean running = false;
	if (clockIsRunning()) {
	    running = true;
	    stop();
	}
	long t = time;
	if (running) {
	    startClock();
	}
	return t;
    }

    Timer getParent() {
	return parent;
    }

    Vector children = new Vector();

    void addChild(Timer child) {
	children.add(child);
    }

    Enumeration enumerateChildren() {
	return children.elements();
    }

    long print(PrintStream stream, String prefix, int level, int maxLevel,
	       Counter[] baselines) {
	String units = getTimerUnits();
	String smallUnits = getRatioUnits();
	int scale = getRatioMultiplier();
	stream.print(prefix);
	padRight(stream, "", level * tree.indentation);
	padRight(stream, name, tree.nameWidth);
	stream.print(' ');
	padLeft(stream, String.valueOf(getTime()), tree.timeWidth);
	stream.print(" " + units);
	boolean parens = false;
	// No percentage is shown without a parent or when the parent's time is 0, which keeps
	// percentage from dividing by zero.
	if ((parent != null) && (parent.getTime() != 0)) {
	    if (parens) {
		stream.print(", ");
	    } else {
		stream.print(" (");
		parens = true;
	    }
	    stream.print(percentage(getTime(), parent.getTime()) + "%");
	}
	for (int i = 0; i < baselines.length; i++) {
	    Counter base = baselines[i];
	    if (parens) {
		stream.print(", ");
	    } else {
		stream.print(" (");
		parens = true;
	    }
	    // Integer rate of time times the ratio multiplier divided by the baseline count; 500 bytes
	    // over a count of 20 with multiplier 1 prints "25 bytes/item".
	    stream.print((getTime() * scale / base.getCount()) + " " +
			 smallUnits + "/" + base.getUnitName());
	}
	if (parens) {
	    stream.print(")");
	}
	stream.println();
	level++;
	// Children are printed only while the new depth stays within maxLevel.
	if (level <= maxLevel) {
	    // Clone the time so that its value isn't destroyed by our
	    // subtractions.
	    long t = time; // clone.
	    int n = children.size();
	    for (int i = 0; i < n; i++) {
		Timer child = (Timer) children.get(i);
		// Each child's print returns that child's accumulated time, which is subtracted to leave
		// this timer's unaccounted remainder.
		t -= child.print(stream, prefix, level, maxLevel, baselines);
	    }
	    // Shown only if time is left over, some child took part of it, and the remainder rounds to
	    // at least 1 percent; 1000 with children 600 and 300 leaves 100, printed as 10%.
	    if ((t > 0) && (time != t) && (percentage(t, time) > 0)) {
		stream.print(prefix);
		padRight(stream, "", level * tree.indentation);
		padRight(stream, "(unaccounted)", tree.nameWidth);
		stream.print(' ');
		padLeft(stream, String.valueOf(t), tree.timeWidth);
		stream.println(" " + units + " (" + percentage(t, time) + "%)");
	    }
	}
	return time;
    }

    /**
     * Right-aligns s in a field of n; a longer string is printed whole.
     */
    private void padLeft(PrintStream stream, String s, int n) {
	for (int i = s.length(); i < n; i++) {
	    stream.print(' ');
	}
	stream.print(s);
    }

    /**
     * Left-aligns s in a field of n; a longer string is printed whole.
     */
    private void padRight(PrintStream stream, String s, int n) {
	stream.print(s);
	for (int i = s.length(); i < n; i++) {
	    stream.print(' ');
	}
    }

    /**
     * Rounds to the nearest whole percent in float arithmetic; 1 of 3 gives 33.
     */
    private int percentage(long x, long y) {
	return Math.round(100.0f * x / y);
    }
}
