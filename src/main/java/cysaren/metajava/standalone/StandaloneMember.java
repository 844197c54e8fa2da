/*
 * Holds the common state for members of a loaded class: the defining class, the name, the access
 * flags and, for members read from a stream, the raw descriptor that subclasses turn into types in
 * resolve. The flag tests mask the standard class file access bits, and format checks are
 * forwarded to the defining class.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Flag;
import cysaren.metajava.Member;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;

abstract class StandaloneMember implements Member, Flag {
	protected StandaloneMetaclass definer;
	protected String name;
	private int flags;
	
	protected StandaloneMember(StandaloneMetaclass definer, String name, int flags)
	{
		this.definer = definer;
		this.name = name;
		this.flags = flags;
	}
	
	/**
	 * Reads access_flags, name_index and descriptor_index in class file order, resolving both
	 * indices to strings through the defining class's constant pool.
	 */
	protected StandaloneMember(StandaloneMetaclass c, DataInput stream)
		throws MetaclassLoaderException, IOException {
			definer = c;
			flags = stream.readUnsignedShort();
			name = c.getConstantName(stream.readUnsignedShort());
			descriptor = c.getConstantName(stream.readUnsignedShort());
		}
	
	protected abstract void resolve() throws MetaclassLoaderException;
	
	/**
	 * Only the stream constructor sets this, so members built from explicit values keep it null.
	 */
	protected String descriptor = null;
	
	public final Metaclass getDefiningClass() { return definer; }
	
	public String getName() { return name; }
	
	public String getQualifiedName() {
		return new StringBuffer().append(definer.getName()).append(".").append(getName()).toString();
	}
	
	public World getWorld() { return definer.getWorld(); }
	
	public boolean isStatic() { return (flags & 0x8) != 0; }
	
	public boolean isFinal() { return (flags & 0x10) != 0; }
	
	public boolean isVolatile() { return (flags & 0x40) != 0; }
	
	public boolean isTransient() { return (flags & 0x80) != 0; }
	
	public boolean isSynchronized() { return (flags & 0x20) != 0; }
	
	public boolean isNative() { return (flags & 0x100) != 0; }
	
	public boolean isAbstract() { return (flags & 0x400) != 0; }
	
	public boolean isPrivate() { return (flags & 0x2) != 0; }
	
	public boolean isProtected() { return (flags & 0x4) != 0; }
	
	public boolean isPublic() { return (flags & 0x1) != 0; }
	
	/**
	 * True when none of the public, private or protected bits is set.
	 */
	public boolean isDefaultAccess() { return (flags & 0x7) == 0; }
	
	public String accessibility() {
		return
	isPrivate()
		?
			"private "
		: isProtected() ? "protected " : isPublic() ? "public " : "";
	}
	
	/**
	 * Differs from accessibility only for package access, where it returns "package", without a
	 * trailing space, instead of an empty string.
	 */
	public String accessLevel() {
		return
	isPrivate()
		?
			"private "
		: isProtected() ? "protected " : isPublic() ? "public " : "package";
	}
	
	final void check(boolean assertion) throws MetaclassFormatException {
		definer.check(assertion);
	}
	
	final void check(boolean assertion, String message) throws MetaclassFormatException {
		definer.check(assertion, message);
	}
}
