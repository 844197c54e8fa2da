/*
 * Describes a loaded class or interface for compiler analysis. Subclasses supply its name,
 * superclass and interface links, members, constant-pool entries and modifiers, and this class
 * derives further facts from them. Questions about the type hierarchy are answered by walking
 * getSuperclass and getInterface: the full supertype list, the common supertype, and package and
 * subtype checks. The full supertype list is computed once and kept in a field. Constant-pool
 * helpers dispatch on getConstantTag to box values or to find class entries. A fixed table of
 * class names, matched against getName, lets listed classes skip the static-initializer scan in
 * requiresDeferredResolution.
 */
package cysaren.metajava;

import java.io.PrintStream;
import java.util.Enumeration;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.common.Printing;
import cysaren.util.HashSet;
import cysaren.util.Vector;

/**
 * Metaclass for reflective access to classes and interfaces.
 */
public abstract class Metaclass extends ReferenceType implements Metaobject {

    /**
     * The world supplies the well-known classes and the loader that isThrowable, findClass and
     * commonSupertype depend on.
     */
    public abstract World getWorld();
    
    /**
     * A class is its own defining class, so this returns the object itself, and getQualifiedName
     * below is simply the class name.
     */
    public Metaclass getDefiningClass() {
	return this;
    }
    
    public String getQualifiedName() {
	return getName();
    }


    //==============================================================
    //   Abstract Methods
    //==============================================================

    public abstract String getName();

    public abstract String toString();

    /**
     * A null result marks the top of the chain; getAllSuperclasses and commonSuperclass stop
     * there, and getSuperclassPoolIndex throws on it.
     */
    public abstract Metaclass getSuperclass() throws MetaclassLoaderException;

    public abstract boolean isInterface();

    /**
     * Bounds the index range accepted by getInterface, as the loop in getAllSuperclasses uses it.
     */
    public abstract int getInterfaceCount();

    /**
     * Indices run from 0 to getInterfaceCount() - 1.
     */
    public abstract Metaclass getInterface(int i) throws MetaclassLoaderException;


    //==============================================================
    //   Derived Info
    //==============================================================

    //   Return an array of all the superclasses of this class,
    //   including this class itself and including those interfaces 
    //   this class extends.  The result is computed once and cached.
    private Metaclass[] allSuperclasses = null;

    public final Metaclass[] getAllSuperclasses() throws MetaclassLoaderException {
	if (allSuperclasses == null) {
	    Vector classes = new Vector();
	    classes.add(this);
	    // For an interface the superclass is not followed, so its list holds only itself and its
	    // superinterfaces' lists.
	    if (!isInterface()) {
		Metaclass superclass = getSuperclass();
		// A null superclass adds nothing beyond this class itself.
		if (superclass != null)
		    classes.addAll(superclass.getAllSuperclasses());
	    }
	    // Now add the interfaces together with everything they
	    // inherit, skipping classes that are already present.
	    int interfaceCount = getInterfaceCount();
	    if (interfaceCount > 0) {
		// The set mirrors the list so duplicate checks are lookups rather than scans. It is seeded
		// with everything gathered so far, so an interface already reached through the superclass
		// is not added a second time. It is only built when there is at least one interface to
		// merge.
		HashSet set = new HashSet();
		int n = classes.size();
		for (int i = 0; i < n; i++)
		    set.add(classes.get(i));
		for (int i = 0; i < interfaceCount; i++) {
		    Metaclass[] supers = getInterface(i).getAllSuperclasses();
		    for (int j = 0; j < supers.length; j++) {
			Metaclass superclass = supers[j];
			// An interface inherited along several paths keeps only its first position in the
			// list.
			if (!set.contains(superclass)) {
			    classes.add(superclass);
			    set.add(superclass);
			}
		    }
		}
	    }
	    // Assigning the field marks the result as computed. If a loader exception escapes before
	    // this point, the field stays null and the next call starts over.
	    allSuperclasses = new Metaclass[classes.size()];
	    classes.copyInto(allSuperclasses);
	}
	return allSuperclasses;
    }


    //==============================================================
    //   Class Attributes
    //==============================================================

    public abstract boolean usesInvokeSuper();

    public abstract String getSourceFile();


    // A convenience: whether this class is a subtype of
    // java.lang.Throwable.
    public final boolean isThrowable() {
	// True when the world's Throwable class counts as a supertype of this class according to
	// isSubtype.
	return isSubtype(getWorld().getThrowableClass());
    }

    
    // Look up a class by name in this class's world.
    public Metaclass findClass(String name) throws MetaclassLoaderException {
	// Delegates to the world's loader, so a name resolves the same way for every class of that
	// world.
	return getWorld().loadClass(name);
    }

    
    //==============================================================
    //   Packages
    //==============================================================

    private String packageName = null;

    // Return the name of the package containing this class.
    // Returns the empty string if this is in the unnamed package.
    public String getPackageName() {
	// While packageName is null, the package is derived from getName() as the text before the last
	// dot. Example: "java.util.Vector" gives "java.util"; "Foo" has no dot, so sep is -1 and the
	// result is "".
	if (packageName == null) {
	    String name = getName();
	    int sep = name.lastIndexOf('.');
	    if (sep < 0)
		return "";
	    else
		return name.substring(0, sep);
	} else
	    return packageName;
    }

    // Return whether this class is in the same package as that
    // specified: the package names must match and both classes
    // must come from the same class loader.
    public boolean inSamePackageAs(Metaclass c) {
	// Matching package names are not enough on their own; two classes from different loaders with
	// equal package names give false.
	return (getPackageName().equals(c.getPackageName())
		&& inSameClassLoaderAs(c));
    }

    // Whether this class and the one specified were defined by the
    // same class loader.
    public abstract boolean inSameClassLoaderAs(Metaclass c);

    // Return the common supertype of this class and the type given.
    public ReferenceType commonSupertype(ReferenceType type)
	                throws MetaclassLoaderException {
	// Dispatches on the other type's kind. Two classes meet at a common superclass, a class and an
	// array meet at java.lang.Object, and the null type yields this class itself. Any other kind
	// is an internal error.
	if (type instanceof Metaclass)
	    return commonSuperclass((Metaclass)type);
	else if (type instanceof ArrayType)
	    return getWorld().getObjectClass();
	else if (type instanceof NullType)
	    // null is assignable to any reference type.
	    return this;
        else
            throw new InternalCompilerError("no common supertype of " + this + " and " + type);
    }

    // Walk up the superclasses of c until one is a supertype of this class.
    public Metaclass commonSuperclass(Metaclass c) throws MetaclassLoaderException {
	// Walks up from c, not from this class, and returns the first class on c's superclass chain
	// that this class is a subtype of. Example: for this = Integer and c = Double, Double fails,
	// then its superclass Number passes and is returned.
	Metaclass common = c;
	do {
	    if (isSubtype(common))
		return common;
	    common = common.getSuperclass();
	} while (common != null);
	// Reached only when c's chain ran out at a null superclass without isSubtype accepting any
	// class on it.
	throw new InternalCompilerError("java.lang.Object isn't a superclass of either "
                                         + this + " or " + c);
    }

    /**
     * Fields
     */
    public abstract Enumeration enumerateFields() throws MetaclassLoaderException;

    // Find a field by name and type.
    public abstract Field getField(String name, JavaType type) throws MetaclassLoaderException;

    /**
     * Methods
     */
    public abstract Enumeration enumerateMethods() throws MetaclassLoaderException;

    public abstract Method getMethod(String name) throws MetaclassLoaderException;

    // Find a method by name and descriptor.
    public abstract Method getMethod(String name, String descriptor)
                    throws MetaclassLoaderException;

    public abstract Method getMethod(int i) throws MetaclassLoaderException;

    // Given a method (possibly in an unrelated class), find the
    // matching method in this class.
    public abstract Method matchMethod(Method m) throws MetaclassLoaderException;


    //==============================================================
    //   Semantic Analysis Support
    //==============================================================

    // Size of an instance of this class.
    public abstract int getInstanceSize() throws MetaclassLoaderException;


    // Size of the constant pool.  Valid entry indices start at 1.
    public abstract int getConstantPoolSize() throws MetaclassLoaderException;

    // Return the tag for the specified constant pool item.
    public abstract int getConstantTag(int i) throws MetaclassLoaderException;

    public abstract String getConstantName(int i) throws MetaclassLoaderException;

    // Accessors for the individual kinds of constant pool entries.
    public abstract int getConstantInt(int i) throws MetaclassLoaderException;

    public abstract long getConstantLong(int i) throws MetaclassLoaderException;

    public abstract float getConstantFloat(int i) throws MetaclassLoaderException;

    public abstract double getConstantDouble(int i) throws MetaclassLoaderException;

    public abstract String getConstantString(int i) throws MetaclassLoaderException;

    public abstract ReferenceType getConstantClass(int i) throws MetaclassLoaderException;

    public abstract Field getConstantField(int i) throws MetaclassLoaderException;
    
    public abstract Method getConstantMethod(int i) throws MetaclassLoaderException;
    
    //==============================================================
    //   Constant Values
    //==============================================================

    /** Get the value of a constant, as a Java type. */
    public Object getConstantValue(int i) throws MetaclassLoaderException {
	// Integer, float, long and double entries are boxed into their wrapper types, and string
	// entries come back as a String. Any other tag throws MetaclassLoaderException rather than
	// returning null.
	switch (getConstantTag(i)) {
	case Constant.CONSTANT_Integer:
	    return new Integer(getConstantInt(i));

	case Constant.CONSTANT_Float:
	    return new Float(getConstantFloat(i));

	case Constant.CONSTANT_Long:
	    return new Long(getConstantLong(i));

	case Constant.CONSTANT_Double:
	    return new Double(getConstantDouble(i));

	case 8: // string
	    return getConstantString(i);

	default:
	    throw new MetaclassLoaderException("no Java value for constant tag " + getConstantTag(i));
	}
    }

    /**
     * Get a printable representation of a constant pool item.
     */
    public abstract String poolItemToString(int i);

    // Index of the class entry for c in the constant pool, or -1.
    public int getPoolIndex(Metaclass c) throws MetaclassLoaderException {
	// Entry 0 is skipped, in line with valid indices starting at 1.
	int n = getConstantPoolSize();
	// Compares by identity (==), so c must be the very metaclass object the pool entry resolves
	// to. The first matching index wins, and -1 means no class entry refers to c. Because of the
	// && short-circuit, getConstantClass is only called on entries tagged CONSTANT_Class.
	for (int i = 1; i < n; i++)
	    if (getConstantTag(i) == Constant.CONSTANT_Class
		&& getConstantClass(i) == c)
		return i;
	return -1;
    }

    public int getSuperclassPoolIndex() throws MetaclassLoaderException {
	// Both failure cases are internal errors: a class with no superclass, and a superclass that
	// has no class entry in this class's pool.
	Metaclass superclass = getSuperclass();
	if (superclass == null)
	    throw new InternalCompilerError("no superclass for java.lang.Object");
	int index = getPoolIndex(superclass);
	if (index >= 0)
	    return index;
	else
	    throw new InternalCompilerError("can't find superclass in constant pool for "
                                             + this);
    }
    
    /**
     * Wrapper method for Printing.printClass()
     */
    public void printTo(PrintStream os) {
        // Hands the stream and this class to Printing.printClass, which does all the formatting.
        Printing.printClass(os, this,0);
    }
    
    /**
     * Classes have either public or package access.
     */
    public String accessLevel() {
        // Classes have only these two levels here. The string feeds messages such as the one
        // MetaclassIllegalAccessError builds.
        return isPublic() ? "public" : "package";
    }
    
    // Return whether this class has a static initializer method.
    public abstract boolean hasStaticInitializer() throws MetaclassLoaderException;
        
    // False if this class is pre-initialized; otherwise true if this
    // class or any of its superclasses has a static initializer.
    public boolean requiresDeferredResolution() throws MetaclassLoaderException {
	// The name table is checked before any initializer, so a listed class returns false even if it
	// or one of its supertypes has a static initializer.
	if (isPreInitialized())
	    return false;
	// The scan covers this class, every superclass and every interface from getAllSuperclasses,
	// stopping at the first one with a static initializer. Example: an unlisted class whose only
	// initializer is in an interface it implements still returns true.
	Metaclass[] superclasses = getAllSuperclasses();
	for (int i = 0; i < superclasses.length; i++)
	    if (superclasses[i].hasStaticInitializer())
		return true;
	return false;
    }
    
    // Names of the classes treated as already initialized.
    private final static HashSet preInitializedClasses = new HashSet();
    static {
	// Entries are matched by exact string equality against getName(). Nested classes are therefore
	// listed with '$' separators, and a name written in any other form does not match.
	preInitializedClasses.add("java.io.InterruptedIOException");
	preInitializedClasses.add("java.lang.ClassNotFoundException");
	preInitializedClasses.add("java.lang.NoClassDefFoundError");
	preInitializedClasses.add("java.lang.Object");
	preInitializedClasses.add("java.lang.Class");
	preInitializedClasses.add("java.lang.Throwable");
	preInitializedClasses.add("java.io.Serializable");
	preInitializedClasses.add("java.lang.String");
	preInitializedClasses.add("java.lang.Comparable");
	preInitializedClasses.add("java.io.ObjectStreamField");
	preInitializedClasses.add("java.lang.String$CaseInsensitiveComparator");
	preInitializedClasses.add("java.util.Comparator");
	preInitializedClasses.add("java.lang.Thread");
	preInitializedClasses.add("java.lang.Runnable");
	preInitializedClasses.add("java.lang.ClassLoader");
	preInitializedClasses.add("java.util.Vector");
	preInitializedClasses.add("java.util.AbstractList");
	preInitializedClasses.add("java.util.AbstractCollection");
	preInitializedClasses.add("java.util.Collection");
	preInitializedClasses.add("java.util.List");
	preInitializedClasses.add("java.lang.Cloneable");
	preInitializedClasses.add("java.util.Stack");
	preInitializedClasses.add("java.util.Collections");
	preInitializedClasses.add("java.util.Collections$EmptySet");
	preInitializedClasses.add("java.util.Collections$EmptyList");
	preInitializedClasses.add("java.util.Collections$EmptyMap");
	preInitializedClasses.add("java.util.Collections$ReverseComparator");
	preInitializedClasses.add("java.util.AbstractSet");
	preInitializedClasses.add("java.util.AbstractMap");
	preInitializedClasses.add("java.util.Map");
	preInitializedClasses.add("java.util.Set");
	preInitializedClasses.add("java.util.Random");
	preInitializedClasses.add("java.lang.ThreadDeath");
	preInitializedClasses.add("java.lang.Error");
	preInitializedClasses.add("java.lang.Exception");
	preInitializedClasses.add("java.lang.RuntimeException");
	preInitializedClasses.add("java.lang.StackOverflowError");
	preInitializedClasses.add("java.lang.VirtualMachineError");
	preInitializedClasses.add("java.lang.InheritableThreadLocal");
	preInitializedClasses.add("java.lang.ThreadLocal");
	preInitializedClasses.add("java.io.IOException");
	preInitializedClasses.add("java.io.FileNotFoundException");
	preInitializedClasses.add("java.lang.reflect.Method");
	preInitializedClasses.add("java.lang.reflect.AccessibleObject");
	preInitializedClasses.add("java.lang.reflect.Member");
	preInitializedClasses.add("java.lang.reflect.ReflectPermission");
	preInitializedClasses.add("java.security.BasicPermission");
	preInitializedClasses.add("java.security.Permission");
	preInitializedClasses.add("java.security.Guard");
	preInitializedClasses.add("java.security.AccessController");
	preInitializedClasses.add("java.security.AccessControlContext");
	preInitializedClasses.add("java.io.ObjectStreamClass");
	preInitializedClasses.add("java.io.ObjectStreamClass$ObjectStreamClassEntry");
	preInitializedClasses.add("java.io.ObjectStreamClass$CompareClassByName");
	preInitializedClasses.add("java.io.ObjectStreamClass$CompareMemberByName");
	preInitializedClasses.add("java.lang.ref.SoftReference");
	preInitializedClasses.add("java.lang.ref.Reference");
	preInitializedClasses.add("java.lang.ref.Reference$Lock");
	preInitializedClasses.add("java.lang.ref.Reference$ReferenceHandler");
	preInitializedClasses.add("java.lang.ref.WeakReference");
	preInitializedClasses.add("java.lang.ref.FinalReference");
	preInitializedClasses.add("java.lang.ref.Finalizer");
	preInitializedClasses.add("java.lang.ref.Finalizer$FinalizerThread");
	preInitializedClasses.add("java.lang.ref.ReferenceQueue");
	preInitializedClasses.add("java.lang.ref.ReferenceQueue$Null");
	preInitializedClasses.add("java.lang.ref.ReferenceQueue$Lock");
	preInitializedClasses.add("java.lang.ref.PhantomReference");
	preInitializedClasses.add("java.lang.LinkageError");
	preInitializedClasses.add("java.lang.OutOfMemoryError");
	preInitializedClasses.add("java.lang.ThreadGroup");
	preInitializedClasses.add("java.lang.System");
	preInitializedClasses.add("java.util.Properties");
	preInitializedClasses.add("java.util.Hashtable");
	preInitializedClasses.add("java.util.Dictionary");
	preInitializedClasses.add("java.util.Hashtable$EmptyEnumerator");
	preInitializedClasses.add("java.util.Hashtable$EmptyIterator");
	preInitializedClasses.add("java.util.Hashtable$Entry");
	preInitializedClasses.add("java.util.Enumeration");
	preInitializedClasses.add("java.util.Iterator");
	preInitializedClasses.add("java.util.Map$Entry");
	preInitializedClasses.add("java.lang.Float");
	preInitializedClasses.add("java.lang.Number");
	preInitializedClasses.add("sun.misc.Version");
	preInitializedClasses.add("java.io.FileInputStream");
	preInitializedClasses.add("java.io.InputStream");
	preInitializedClasses.add("java.io.FileDescriptor");
	preInitializedClasses.add("java.io.FileOutputStream");
	preInitializedClasses.add("java.io.OutputStream");
	preInitializedClasses.add("java.io.BufferedInputStream");
	preInitializedClasses.add("java.io.FilterInputStream");
	preInitializedClasses.add("java.io.PrintStream");
	preInitializedClasses.add("java.io.FilterOutputStream");
	preInitializedClasses.add("java.io.BufferedOutputStream");
	preInitializedClasses.add("java.io.OutputStreamWriter");
	preInitializedClasses.add("java.io.Writer");
	preInitializedClasses.add("sun.io.CharToByteConverter");
	preInitializedClasses.add("sun.io.Converters");
	preInitializedClasses.add("sun.security.action.GetPropertyAction");
	preInitializedClasses.add("java.security.PrivilegedAction");
	preInitializedClasses.add("java.security.PrivilegedExceptionAction");
	preInitializedClasses.add("java.lang.StringBuffer");
	preInitializedClasses.add("sun.io.CharToByteISO8859_1");
	preInitializedClasses.add("java.io.BufferedWriter");
	preInitializedClasses.add("sun.misc.Launcher");
	preInitializedClasses.add("sun.misc.Launcher$Factory");
	preInitializedClasses.add("sun.misc.Launcher$1");
	preInitializedClasses.add("sun.misc.Launcher$2");
	preInitializedClasses.add("sun.misc.Launcher$3");
	preInitializedClasses.add("sun.misc.Launcher$ExtClassLoader");
	preInitializedClasses.add("sun.misc.Launcher$AppClassLoader");
	preInitializedClasses.add("java.net.URLStreamHandlerFactory");
	preInitializedClasses.add("java.net.URLClassLoader");
	preInitializedClasses.add("java.security.SecureClassLoader");
	preInitializedClasses.add("sun.security.util.Debug");
	preInitializedClasses.add("java.util.StringTokenizer");
	preInitializedClasses.add("java.io.File");
	preInitializedClasses.add("java.io.FileSystem");
	preInitializedClasses.add("java.io.UnixFileSystem");
	preInitializedClasses.add("sun.net.www.ParseUtil");
	preInitializedClasses.add("sun.net.www.protocol.file.Handler");
	preInitializedClasses.add("sun.net.www.protocol.jar.Handler");
	preInitializedClasses.add("java.util.BitSet");
	preInitializedClasses.add("java.net.URL");
	preInitializedClasses.add("java.net.URLStreamHandler");
	preInitializedClasses.add("java.util.HashSet");
	preInitializedClasses.add("java.util.HashMap");
	preInitializedClasses.add("java.util.HashMap$EmptyHashIterator");
	preInitializedClasses.add("java.util.HashMap$Entry");
	preInitializedClasses.add("java.util.ArrayList");
	preInitializedClasses.add("sun.misc.URLClassPath");
	preInitializedClasses.add("java.lang.Compiler");
	preInitializedClasses.add("java.lang.Compiler$1");
	preInitializedClasses.add("java.lang.Runtime");
	preInitializedClasses.add("java.lang.ClassLoader$4");
	preInitializedClasses.add("java.lang.ClassLoader$NativeLibrary");
	preInitializedClasses.add("java.lang.Boolean");
	preInitializedClasses.add("cysaren.jitcache.CompilerVersion");
	preInitializedClasses.add("cysaren.metajava.jdk.JDKMetaclass");
	preInitializedClasses.add("cysaren.metajava.Metaclass");
	preInitializedClasses.add("cysaren.metajava.ReferenceType");
	preInitializedClasses.add("cysaren.metajava.JavaType");
	preInitializedClasses.add("cysaren.metajava.Metaobject");
	preInitializedClasses.add("cysaren.compiler.Type");
	preInitializedClasses.add("cysaren.compiler.PotentialType");
	preInitializedClasses.add("cysaren.compiler.CompilerObject");
	preInitializedClasses.add("cysaren.util.HashSet");
	preInitializedClasses.add("cysaren.util.Set");
	preInitializedClasses.add("cysaren.metajava.jdk.JDKField");
	preInitializedClasses.add("cysaren.metajava.jdk.JDKMember");
	preInitializedClasses.add("cysaren.metajava.jdk.JDKMethod");
	preInitializedClasses.add("cysaren.metajava.Member");
	preInitializedClasses.add("cysaren.metajava.Field");
	preInitializedClasses.add("cysaren.metajava.Method");
    }
    
    /**
     * Membership depends only on the name, not on the world or the loader, so any class bearing a
     * listed name counts.
     */
    public boolean isPreInitialized() {
	return preInitializedClasses.contains(getName());
    }
    
    /**
     * A plain prefix test on the name. "sun.misc.Launcher" gives true, while "javax.swing.JButton"
     * gives false because its fifth character is 'x', not '.'.
     */
    public boolean isTrustedSystemClass() {
	String name = getName();
	return name.startsWith("java.") || name.startsWith("sun.");
    }

    /**
     * Read by accessLevel to choose between "public" and "package".
     */
    public abstract boolean isPublic();

    public abstract boolean isAbstract();

    public abstract boolean isFinal();

}
