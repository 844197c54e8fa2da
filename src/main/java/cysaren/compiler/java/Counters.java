package cysaren.compiler.java;

/**
 * Hooks for profiling emitted code by counting cycles.
 */
public interface Counters {

    /**
     * True if the emitted code counts cycles.
     */
    boolean isCountingCycles();

    /**
     * Emits code that starts the counter with the given index.
     */
    void startCycleCounter(int index);

    /**
     * Emits code that reports the counters.
     */
    void reportCycleCounter();
}
