package cysaren.ssakit;

/**
 * An op whose result and sources want to share one location (a phi and its sources).
 */
public interface CoalescingOp {
    void maybeCoalesceVariables(CoalescingAllocator allocator);
}
