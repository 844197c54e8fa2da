package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassCircularityException;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Signature;
import cysaren.metajava.common.CommonWorld;

/**
 * The standalone public implementation of the Metajava metaobject protocol:
 * classes are located in and loaded from the sources named by a classpath.
 *
 * @see LayoutPolicy
 */

public final class StandaloneWorld extends CommonWorld implements Signature {

	/**
	 * Creates a `StandaloneWorld' relative to the specified classpath
	 * and layout policy.
	 *
	 * @param cp An array of directory names (must be already split using
	 *        {File.pathSeparator} as the delimiter).
	 * @param lp The layout policy used in this world; may be null.
	 *
	 * @see java.io.File#pathSeparator
	 */

	public StandaloneWorld(String[] cp, LayoutPolicy lp) {
		// May be null; getLayoutPolicy and toString handle a null policy.
		layoutPolicy = lp;

		// Entries for which forFile returns null are dropped. The array is compacted so
		// classSources holds only usable sources, still in classpath order.
		ClassSource[] temp = new ClassSource[cp.length];
		int n = 0;
		for (int i = 0; i < cp.length; i++) {
			ClassSource f = ClassSource.forFile(cp[i]);
			if (f != null) temp[n++] = f;
		}
		classSources = new ClassSource[n];
		System.arraycopy(temp, 0, classSources, 0, n);
	}

	public StandaloneWorld(String cps, LayoutPolicy lp) {
		this(splitPath(cps), lp);
	}

	public StandaloneWorld(LayoutPolicy lp) {
		// When java.class.path is unset, the current directory "." is the only classpath entry.
		this(System.getProperty("java.class.path", "."), lp);
	}

	public StandaloneWorld() {
		this((LayoutPolicy) null);
	}

	/**
	 * Returns the layout policy used in this world.
	 *
	 * @see LayoutPolicy
	 */

	public LayoutPolicy getLayoutPolicy() {
		return layoutPolicy;
	}

	/**
	 * Splits a path into its components.
	 */

	private static String[] splitPath(String s) {
		String sep = System.getProperty("path.separator");
		int n = 1;
		int i = 0;
		// Counts separators to size the array: n is separators plus one, so "a:b::c" with ":"
		// gives four entries, one of them "".
		while ((i = s.indexOf(sep, i)) != -1) {
			i++;
			n++;
		}
		String[] sa = new String[n];
		n = 0;
		int j;
		i = 0;
		while ((j = s.indexOf(sep, i)) != -1) {
			sa[n++] = s.substring(i, j);
			i = j + sep.length();
		}
		// The text after the last separator is always kept, so a trailing separator yields a final
		// empty entry.
		sa[n] = s.substring(i);
		return sa;
	}

	private Hashtable/*String->Metaclass*/ classes = new Hashtable();

	/**
	 * Loads a metaclass from an opaque and unique metaclass file identifier.
	 * This operation is generally not synchronized across worlds.
	 */

	public synchronized Metaclass loadClass(DataInput in) throws MetaclassLoaderException {
		try {
			StandaloneMetaclass c = StandaloneMetaclass.readClassfile(this, in);
			// Registers under the name read from the class file, replacing any earlier entry with
			// that name.
			classes.put(c.getName(), c);
			return c;
		} catch (IOException x) {
			throw new MetaclassLoaderException(x.toString());
		}
	}

	/**
	 * Loads a metaclass from a fully qualified dotted name. This operation is
         * generally not synchronized across worlds.
	 */

	private Hashtable/*String->StandaloneWorld*/ loadingClasses = new Hashtable();

	public synchronized Metaclass loadClass(String name) throws MetaclassLoaderException {
		{
			Metaclass mc = (Metaclass) classes.get(name);
			if (mc != null) return mc;
		}

		// A nested request for a name that is still being loaded is reported as a circularity
		// instead of recursing.
		if (loadingClasses.get(name) != null) {
			throw new MetaclassCircularityException(name);
		}
		loadingClasses.put(name, this);
		try {
			DataInput resource;
			// Sources are tried in classpath order and the first that finds the class wins. If
			// none does, the load fails with a format exception.
			for (int i = 0; ; i++) {
				if (i >= classSources.length) {
					throw new MetaclassFormatException("class "+name+" not found");
				}
				resource = classSources[i].findClass(name);
				if (resource != null) {
					break;
				}
			}

			Metaclass result;
			try {
				result = loadClass(resource);
				// The class is already cached under its own name by loadClass(resource), even when
				// that name does not match the request.
				if (!name.equals(result.getName())) {
					throw new MetaclassFormatException("wrong name: expected "+name+", is "+result.getName());
				}
			} finally {
				// Only stream resources are closed. An exception thrown by close here replaces any
				// exception already propagating from the load.
				if (resource instanceof InputStream) {
					try {
						((InputStream) resource).close();
					} catch (IOException x) {
						throw new MetaclassLoaderException(name+": "+x.getMessage());
					}
				}
			}
			return result;

		} finally {
			// Clears the in-progress mark on every exit, so a failed load can be retried without a
			// false circularity error.
			loadingClasses.remove(name);
		}
	}

	/**
	 * The sources searched for classes, in classpath order.
	 */

	private ClassSource[] classSources;

	/**
	 * The layout policy used in this world; may be null.
	 */

	private LayoutPolicy layoutPolicy;

	/**
	 * Runs a main program in a default world.
	 */

	public static void main(String[] args) {
		new StandaloneWorld().runMain(args);
	}

	public String toString() {
		if (getLayoutPolicy() == null) {
			return "StandaloneWorld";
		} else {
			return "StandaloneWorld("+getLayoutPolicy()+")";
		}
	}

}
