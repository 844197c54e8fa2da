package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Frame;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Location;
import cysaren.util.Vector;

import sun.misc.Compare;
import sun.misc.Sort;

/**
 * A collection of {@code LiveRanges} which can potentially conflict
 * in register or memory allocations. The constructor for a pool takes
 * as its sole argument the {@code Frame} in which all conflicts occur.
 *
 */

public final class AllocationPool extends CompilerObject {

	protected AllocationPool(Frame frame) {
		this.frame = frame;
	}

	public Frame getFrame() {
		return frame;
	}

	private Frame frame;

	/**
	 * Returns true if this pool contains a given location.
	 */

	public boolean contains(Location loc) {
		if (!(loc instanceof LiveRange)) {
			return false;
		} else {
			return contains((LiveRange) loc);
		}
	}

	public boolean contains(LiveRange lr) {
		// Membership is decided by the range's pool back-reference. The assertion checks that its
		// slot still holds it.
		if (lr.getPool() == this) {
			CompilerObject.assert_(locations[lr.getIndex()] == lr);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the number of locations in this pool.
	 */

	public int getSize() {
		return locations.length;
	}

	/**
	 * Returns the index'th location in this pool.
	 */

	public LiveRange get(int index) {
		return locations[index];
	}

	/**
	 * Returns the index of a location within this pool.
	 */

	public int getIndex(LiveRange lr) {
		CompilerObject.assert_(contains(lr));
		return lr.getIndex();
	}

	/**
	 * Returns the set of locations in this pool, sorted in decreasing order
	 * of (estimated) weight. Locations of equal weight are ordered by the
	 * position of their definitions.
	 */

	public LiveRange[] sortLocations() {
		int n = 0;
		// Coalesced ranges leave null slots. The assertion checks that deletedLocations matches
		// the number of nulls.
		LiveRange[] locs = new LiveRange[locations.length - deletedLocations];
		for (int i = 0; i < locations.length; i++) {
			if (locations[i] != null) {
				locs[n++] = locations[i];
			}
		}
		CompilerObject.assert_(n == locs.length);
		Sort.quicksort(locs, compareLocations);
		return locs;
	}

	/**
	 * Heavier ranges sort first. On equal weight, only each range's variable 0 and its first
	 * writer are compared. A range whose writer node dominates the other's sorts later; otherwise
	 * the higher node index sorts first.
	 */
	private static final Compare compareLocations = new Compare() {
		public int doCompare(Object a, Object b) {
			LiveRange a1 = (LiveRange)a;
			LiveRange b1 = (LiveRange)b;

			long wa = a1.getWeight();
			long wb = b1.getWeight();
			if (wa < wb) return 1;
			if (wa > wb) return -1;

			Writer wamin = a1.getVariable(0).getWriter();
			Writer wbmin = b1.getVariable(0).getWriter();
			Node na = wamin.getNode();
			Node nb = wbmin.getNode();
			if (na != nb) {
				if (na.dominates(nb)) return 1;
				if (nb.dominates(na)) return -1;
				if (na.getIndex() < nb.getIndex()) {
					return 1;
				}
				return -1;
			}
			// When both writers are in one node, a dominating op sorts later. Otherwise the ranges
			// compare equal.
			if (wamin instanceof Op) {
				Op opa = (Op)wamin;
				Op opb = (Op)wbmin;
				if (opa.dominates(opb)) return 1;
				if (opb.dominates(opa)) return -1;
			}
			return 0;
		}
	};

	private boolean initializing = true;

	/**
	 * Must be called exactly once. Afterwards addLocation throws, and indices returned by it
	 * become slots in locations.
	 */
	public void endInitialization() {
		CompilerObject.assert_(initializing);
		locations = new LiveRange[gather.size()];
		gather.copyInto(locations);
		gather = null;
		initializing = false;
	}

	private Vector gather = new Vector();
	private LiveRange[] locations;

	int addLocation(LiveRange newLoc) {
		if (!initializing) {
			throw new InternalCompilerError("adding location to completed allocation pool");
		}
		// The returned index is the range's slot in the pool. Every range must share resources
		// with the proxy of the first one added.
		int n = gather.size();
		CompilerObject.assert_(n == 0 || newLoc.getProxy().sharesResources(anyProxy()));
		gather.add(newLoc);
		return n;
	}

	AllocationProxy anyProxy() {
		if (initializing) {
			return ((LiveRange)gather.get(0)).getProxy();
		} else {
			// After initialization, the first range that has not been coalesced away answers for
			// the pool. If all are gone, an error is thrown.
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] != null) {
					return locations[i].getProxy();
				}
			}
		}
		throw new InternalCompilerError("no undeleted locations");
	}

	public String getName() {
		return anyProxy().getResourceName();
	}

	public void printTo(PrintWriter out) {
		out.print("[");
		out.print(getName());
		out.print(" pool: ");
		boolean first = true;
		if (initializing) {
			for (int i = 0; i < gather.size(); i++) {
				if (first) {
					first = false;
				} else {
					out.print(", ");
				}
				out.print(gather.get(i));
			}
		} else {
			// Coalesced slots are printed as null.
			for (int i = 0; i < locations.length; i++) {
				if (first) {
					first = false;
				} else {
					out.print(", ");
				}
				out.print(locations[i]);
			}
		}
		out.print("]");
	}

	//-- coalescing ---------------------------------------------------

	private int deletedLocations = 0;

	/**
	 * Only valid after endInitialization. getIndex runs after subsume, so lr2 must still report
	 * this pool and its index at that point. The indices of other ranges do not change.
	 */
	void coalesce(LiveRange lr1, LiveRange lr2) {
		lr1.subsume(lr2);
		locations[getIndex(lr2)] = null;
		deletedLocations++;
	}
}
