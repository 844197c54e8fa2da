package cysaren.compiler.java;

import java.io.PrintStream;
import java.util.Enumeration;

import cysaren.metajava.Metaclass;
import cysaren.util.HashSet;

/**
 * A record of the resolution dependencies of one Java class.  This consists
 * of three sets:
 * <ol>
 * <li> The classes whose signatures must be known.
 * <li> The classes whose implementations must be known.
 * <li> The pairs of classes to whose package-visible methods and fields we
 * must have access.  The elements of this set are represented as
 * <code>PackageAccess</code> pairs of the implementation and the signature,
 * respectively.
 * </ol>
 *
 * The sets are simplified before being read: a class recorded as an
 * implementation dependency is removed from the signature dependencies,
 * and the classes of every package-access dependency are removed from
 * the implementation and signature dependencies.
 */
public final class
DependencySet extends DependencyRecorder
{
    /**
     * Constructs a dependency set without a <code>definer</code>.
     */
    public DependencySet()
	{ }


    /**
     * Signature and implementation dependencies on the definer itself are dropped, but
     * package-access dependencies are not.
     */
    public DependencySet(Metaclass definer)
	{ this.definer = definer; }

    private Metaclass definer = null;
    /**
     * Set by every recording call so that simplify only redoes its work after something new has
     * been recorded.
     */
    private boolean dirty = false;
    private final HashSet usedSignatures = new HashSet();
    private final HashSet usedImplementations = new HashSet();
    private final HashSet usedPackageAccesses = new HashSet();

    public void
    useSignature(Metaclass metaclass)
    {
	// The comparison is by identity. With no definer the field is null, so only a null argument
	// would be dropped.
	if (metaclass != definer)
	    {
		usedSignatures.add(metaclass);
		dirty = true;
	    }
    }

    public void
    useImplementation(Metaclass metaclass)
    {
	if (metaclass != definer)
	    {
		usedImplementations.add(metaclass);
		dirty = true;
	    }
    }

    public void
    usePackageAccess(Metaclass implementation, Metaclass signature)
    {
	// Equal pairs collapse into one element, because PackageAccess defines equals on both classes.
	usedPackageAccesses.add(new PackageAccess(implementation, signature));
	dirty = true;
    }

    /**
     * Returns the signature dependencies, after simplification.
     */
    public Enumeration
    enumerateSignatureDependencies()
    {
	// Each enumeration simplifies first, so it reflects every dependency recorded up to this call.
	simplify();
	return usedSignatures.elements();
    }

    public Enumeration
    enumerateImplementationDependencies()
    {
	simplify();
	return usedImplementations.elements();
    }

    public Enumeration
    enumeratePackageAccessDependencies()
    {
	simplify();
	return usedPackageAccesses.elements();
    }

    private void
    simplify()
    {
	// Example: with access (A, B), implementations {A, D} and signatures {A, B, C, D}, this leaves
	// implementations {D} and signatures {C}.
	if (dirty)
	    {
		// Only the other two sets change while this set is enumerated.
		for (Enumeration accesses =
			 usedPackageAccesses.elements();
		     accesses.hasMoreElements();)
		    {
			PackageAccess pair =
			    (PackageAccess) accesses.nextElement();

			Metaclass imp = pair.getImplementation();
			usedImplementations.remove(imp);
			usedSignatures.remove(imp);
			Metaclass sig = pair.getSignature();
			usedSignatures.remove(sig);
		    }
		for (Enumeration implementations =
			 usedImplementations.elements();
		     implementations.hasMoreElements();)
		    {
			Metaclass c =
			    (Metaclass) implementations.nextElement();
			usedSignatures.remove(c);
		    }
		dirty = false;
	    }
    }

    /**
     * Prints implementations, then signatures, then package accesses, in the line format
     * DependencyPrinter uses.
     */
    public void
    print(PrintStream stream)
    {
	simplify();
	for (Enumeration implementations =
		 usedImplementations.elements();
	     implementations.hasMoreElements();)
	    {
		Metaclass c = (Metaclass) implementations.nextElement();
		stream.println("# useImplementation(" + c + ")");
	    }
	for (Enumeration signatures = usedSignatures.elements();
	     signatures.hasMoreElements();)
	    {
		Metaclass c = (Metaclass) signatures.nextElement();
		stream.println("# useSignature(" + c + ")");
	    }
	for (Enumeration accesses = usedPackageAccesses.elements();
	     accesses.hasMoreElements();)
	    {
		PackageAccess pair = (PackageAccess) accesses.nextElement();
		stream.println("# usePackageAccess(" +
			       pair.getImplementation() + ", " +
			       pair.getSignature() + ")");
	    }
    }

    public static class
    PackageAccess
    {
	/**
	 * Package-private, so pairs are only created from within this package, as usePackageAccess
	 * does.
	 */
	PackageAccess(Metaclass implementation, Metaclass signature)
	    {
		this.implementation = implementation;
		this.signature = signature;
	    }

	public Metaclass
	getImplementation()
	    { return implementation; }

	public Metaclass
	getSignature()
	    { return signature; }

	/**
	 * Both classes are compared by identity, and order matters: (A, B) and (B, A) are different
	 * pairs.
	 */
	public boolean
	equals(Object object)
	    {
		if (object instanceof PackageAccess)
		    {
			PackageAccess other = (PackageAccess) object;
			return
			    this.implementation == other.implementation &&
			    this.signature == other.signature;
		    }
		else
		    return false;
	    }

	public int
	hashCode()
	    {
		// XOR is symmetric, so (A, B) and (B, A) share a hash while staying unequal. A null class
		// in either slot makes this throw.
		return implementation.hashCode() ^ signature.hashCode();
	    }

	private Metaclass implementation;
	private Metaclass signature;
    }
}
