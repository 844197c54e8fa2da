/*
 * Stand-in for sun.misc.Compare of the old JDK class library, which the
 * JDK no longer has. Compiled as a patch of module jdk.unsupported.
 */
package sun.misc;

/**
 * An ordering used by {@code Sort}: negative, zero or positive as
 * {@code a} sorts before, with or after {@code b}.
 */
public interface Compare {
	int doCompare(Object a, Object b);
}
