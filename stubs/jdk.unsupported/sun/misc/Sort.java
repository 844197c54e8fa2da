/*
 * Stand-in for sun.misc.Sort of the old JDK class library, which the
 * JDK no longer has. Compiled as a patch of module jdk.unsupported.
 */
package sun.misc;

/**
 * In-place quicksort by a {@code Compare}. The comparison need not be a
 * strict total order, nor give zero for an element and itself: the
 * partition compares the pivot with every other element, never with itself.
 */
public class Sort {
	public static void quicksort(Object[] array, Compare comparator) {
		quicksort(array, 0, array.length - 1, comparator);
	}

	private static void quicksort(Object[] a, int lo, int hi, Compare c) {
		while (lo < hi) {
			swap(a, (lo + hi) >>> 1, hi);
			Object pivot = a[hi];
			int p = lo;
			for (int k = lo; k < hi; k++) {
				if (c.doCompare(a[k], pivot) < 0)
					swap(a, k, p++);
			}
			swap(a, p, hi);
			if (p - lo < hi - p) {
				quicksort(a, lo, p - 1, c);
				lo = p + 1;
			} else {
				quicksort(a, p + 1, hi, c);
				hi = p - 1;
			}
		}
	}

	private static void swap(Object[] a, int i, int j) {
		Object t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
}
