package cysaren.util;

/**
 * A Timer of elapsed wall-clock time, in milliseconds. Like every Timer it runs from the moment
 * it is made.
 */
public class TimeTimer extends Timer {
    TimeTimer(TimerTree tree, Timer parent, String name) {
	super(tree, parent, name);
	startClock();
    }

    public Timer newTimer(TimerTree tree, Timer parent, String name) {
	return new TimeTimer(tree, parent, name);
    }

    public String getTimerUnits() {
	return "ms";
    }

    /**
     * Rates per baseline unit (e.g. per byte compiled) are too small for whole milliseconds, so
     * they are given in microseconds.
     */
    public String getRatioUnits() {
	return "us";
    }

    public int getRatioMultiplier() {
	return 1000;
    }

    // The start time while the clock runs; -1 when it is stopped.
    private long startTime = -1;

    protected boolean clockIsRunning() {
	return startTime >= 0;
    }

    protected void startClock() {
	if (clockIsRunning()) {
	    throw new Error("clock is already running");
	}
	startTime = System.currentTimeMillis();
    }

    protected long stopAndReadClock() {
	if (!clockIsRunning()) {
	    throw new Error("clock is already stopped");
	}
	long t = System.currentTimeMillis() - startTime;
	startTime = -1;
	return t;
    }
}
