/*
 * Stand-in for sun.misc.Sort of the old JDK class library, which the
 * JDK no longer has. Compiled as a patch of module jdk.unsupported.
 */
package sun.misc;

/**
 * In-place quicksort by a {@code Compare}. The comparison need not be a
 * strict total order: the partition never relies on one.
 */
public class Sort {
	public static void quicksort(Object[] array, Compare comparator) {
		quicksort(array, 0, array.length - 1, comparator);
	}

	private static void quicksort(Object[] a, int lo, int hi, Compare c) {
		while (lo < hi) {
			Object pivot = a[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while (i <= j) {
				while (c.doCompare(a[i], pivot) < 0 && i < hi) i++;
				while (c.doCompare(pivot, a[j]) < 0 && j > lo) j--;
				if (i <= j) {
					Object t = a[i]; a[i] = a[j]; a[j] = t;
					i++; j--;
				}
			}
			if (j - lo < hi - i) {
				quicksort(a, lo, j, c);
				lo = i;
			} else {
				quicksort(a, i, hi, c);
				hi = j;
			}
		}
	}
}
