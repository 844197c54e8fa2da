package cysaren.util;

public class MemoryTimer extends Timer {
    MemoryTimer(TimerTree tree, Timer parent, String name) {
	super(tree, parent, name);
	// Calibration runs before this timer's clock starts, so its allocations are not charged to
	// this timer.
	calibrateTimers();
	// Creating this timer costs the parent memory that the parent is measuring. The calibrated
	// cost is recorded as overhead, to be subtracted from the parent later.
	if (parent != null) {
	    ((MemoryTimer) parent).overhead += timerOverhead;
	}
	startClock();
    }

    public Timer newTimer(TimerTree tree, Timer parent, String name) {
	return new MemoryTimer(tree, parent, name);
    }

    public String getTimerUnits() {
	return "bytes";
    }

    private Runtime runtime = Runtime.getRuntime();
    private long initialFreeMemory = 0;

    protected boolean clockIsRunning() {
	// A stored free-memory value of 0 doubles as the "stopped" marker.
	return (initialFreeMemory != 0);
    }

    protected void startClock() {
	if (clockIsRunning()) {
	    throw new Error("clock is already running");
	}
	Timer parent = getParent();
	if ((parent != null) && parent.clockIsRunning()) {
	    // Approximation (since some measured time always disappears
	    // into nether regions...)
	    parent.getTime();
	} else {
	    // With no running parent, a collection first gives a steadier free-memory baseline.
	    runtime.gc();
	}
	initialFreeMemory = runtime.freeMemory();
    }

    protected long stopAndReadClock() {
	if (!clockIsRunning()) {
	    throw new Error("clock is already stopped");
	}
	long t = 0;
	// Bytes used are the drop in free memory, minus the cost of the timers this timer started.
	t = initialFreeMemory - runtime.freeMemory() - overhead;
	initialFreeMemory = 0;
	MemoryTimer parent = (MemoryTimer) getParent();
	// Overhead is passed upward, because the parent's measurement included it too.
	if (parent != null) {
	    parent.overhead += overhead;
	}
	overhead = 0;
	// A collection during the interval can raise free memory. Negative readings are therefore
	// reported as 0.
	if (t > 0) {
	    return t;
	} else {
	    return 0;
	}
    }

    // Overhead (in bytes) for running timers other than our parent timer.
    private long overhead = 0;
    // Bytes due to a single start - stop pair of MemoryTimers
    private static long timerOverhead = -1;

    static void calibrateTimers() {
	// Measure, under a calibration timer, the memory taken by
	// starting and stopping one more timer, using the difference
	// between two such runs. The timers made here are charged no
	// overhead, so that their own creation does not calibrate again.
	if (timerOverhead < 0) {
	    timerOverhead = 0;
	    TimerTree tree = new TimerTree(true);
	    MemoryTimer timer = (MemoryTimer) tree.newTimer("calibration");
	    tree.newTimer("test 1");
	    tree.pop();
	    long t0 = timer.getTime();
	    tree.newTimer("test 2");
	    tree.pop();
	    long t1 = timer.getTime();
	    // The overhead is the extra memory taken by a second start and stop cycle compared with
	    // the first. Because timerOverhead is no longer negative, this runs once per class.
	    timerOverhead = t1 - t0;
	}
    }
}
