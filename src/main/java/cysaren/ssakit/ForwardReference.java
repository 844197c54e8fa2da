package cysaren.ssakit;

/**
 * Marks an op that may read a value whose definition does not dominate it (a phi reads each
 * source at the end of the matching predecessor, not in its own block).
 */
public interface ForwardReference {
}
