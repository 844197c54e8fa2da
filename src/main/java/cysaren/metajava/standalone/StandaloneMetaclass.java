/*
 * Builds the compiler's metaclass model for a class or interface from a class file read through a
 * DataInput. readClassfile checks the header and reads the constant pool. It then picks a
 * simple-class or interface subclass from the access flags and has it read the name, superclass,
 * interfaces, fields, methods and attributes in class-file order, and finally requires the input
 * to be exhausted. Method-table slots are assigned right after methods are read, reusing the slots
 * of matching superclass methods. Attributes are dispatched by name through handler tables,
 * instance size is computed lazily through the world's layout policy, and constant lookups are
 * passed on to the pool.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Field;
import cysaren.metajava.Flag;
import cysaren.metajava.JavaType;
import cysaren.metajava.Magic;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;
import cysaren.metajava.World;
import cysaren.util.ArrayEnumeration;

/**
 * Implementation of {@link cysaren.metajava.Metaclass} backed by an 
 * instance of {@link StandaloneWorld}. 
 */
public abstract class StandaloneMetaclass extends Metaclass 
        implements AttributeReader, Flag, Magic {
    protected StandaloneWorld world;
    
    /**
     * The pool is bound to this metaclass here, before readClassfileTail uses it to resolve the
     * class name, superclass and interfaces.
     */
    StandaloneMetaclass(StandaloneWorld world, ConstantPool pool, int flags) {
        this.world = world;
        this.pool = pool;
        this.flags = flags;
        pool.setOwner(this);
    }
    
    public final World getWorld() { return world; }
    
    // State accessed directly by the metaclass subclasses:
    StandaloneMetaclass superclass = null;
    private String name;
    /**
     * Class-file access flags; the accessors below test the standard bits 0x10 final, 0x400
     * abstract, 0x1 public and 0x20 super, and readClassfile uses 0x200 to choose an interface.
     */
    private int flags;
    private ConstantPool pool;
    private StandaloneInterface[] interfaces;
    private StandaloneField[] fields;
    
    public Metaclass getSuperclass() { return superclass; }
    
    // Metaclass API:
    public String toString() { return name; }
    public String getName() { return name; }
    public boolean isFinal() { return (flags & 0x10) != 0; }
    public boolean isAbstract() { return (flags & 0x400) != 0; }
    public boolean isPublic() { return (flags & 1) != 0; }
    public boolean usesInvokeSuper() { return (flags & 0x20) != 0; }
    
    /**
     * Every standalone metaclass is treated as coming from one single loader, so any two answer
     * true; mixing with another metajava implementation is an internal error.
     */
    public boolean inSameClassLoaderAs(Metaclass other) {
        if (! (other instanceof StandaloneMetaclass))
            throw new InternalCompilerError
                ("ClassLoader query crosses metajava implementations");
        return true;
    }
    
    /**
     * The world's layout policy is expected to call setInstanceSize on this class; getInstanceSize
     * checks that it did.
     */
    public void layoutFields() throws MetaclassLoaderException {
        LayoutPolicy layoutPolicy = world.getLayoutPolicy();
        if (layoutPolicy == null)
            throw new InternalCompilerError
                ("no layout policy for " + world);
        layoutPolicy.layoutClass(this);
    }
    
    /**
     * -1 marks the size as not yet laid out; legal sizes are zero or more.
     */
    private static final int NO_SIZE = -1;
    private int instanceSize = NO_SIZE;
    
    public void setInstanceSize(int size) {
        if (size < 0)
            throw new InternalCompilerError("bad instance size: " + size);
        // A second call with the same size is accepted, so repeated layout is harmless; a
        // different size is an internal error.
        if (instanceSize != NO_SIZE) {
            if (size == instanceSize) return;
            throw new InternalCompilerError("instance size already set");
        }
        instanceSize = size;
    }
    public int getInstanceSize() throws MetaclassLoaderException {
        // The first request triggers layout, e.g. a policy that sets 12 makes this and every later
        // call return 12 without laying out again.
        if (instanceSize == NO_SIZE) {
            layoutFields();
            if (instanceSize == NO_SIZE)
                throw new InternalCompilerError
                    ("instance size not set by layout policy");
        }
        return instanceSize;
    }
    
    private LayoutPolicy.LayoutData layoutData = null;
    private LayoutPolicy.LayoutData getLayoutData() { return layoutData; }
    private void setLayoutData(LayoutPolicy.LayoutData layoutData) {
        this.layoutData = layoutData;
    }
    
    private String sourceFile = null;
    
    public String getSourceFile() { return sourceFile; }
    
    /**
     * Walks this class and each superclass, asking every directly listed interface; returns true
     * as soon as one answers true, and false once the chain ends at a class with no superclass.
     */
    public boolean implementsInterface(Metaclass type) {
        for (StandaloneMetaclass c = this; c != null; c = c. superclass)
            for (int i = 0; i < c.interfaces.length; i++)
                if (c.interfaces[i].implementsInterface(type))
                    return true;
        return false;
    }
    /**
     * Counts only the interfaces named directly in this class file, not inherited ones.
     */
    public int getInterfaceCount() {
        return interfaces.length;
    }
    public Metaclass getInterface(int n) { return interfaces[n]; }
    
    private String internalName = null;
    
    /**
     * Computed once and cached, e.g. java.lang.Object becomes java/lang/Object.
     */
    public String getInternalClassName() {
        if (internalName == null)
            internalName = name.replace('.', '/');
        return internalName;
    }
    
    static
    StandaloneMetaclass readClassfile(StandaloneWorld world, DataInput stream) 
            throws MetaclassLoaderException, IOException {
        // Read and verify leading magic items:
        int magic = stream.readInt();
        // The header must be 0xCAFEBABE followed by minor 3 and major 45; any other version is
        // rejected rather than read.
        if (magic != 0xCAFEBABE)
            throw new MetaclassFormatException
                ("bad magic number: 0x" + Integer.toHexString(magic));
        int minor = stream.readUnsignedShort();
        if (minor != 3)
            throw new MetaclassFormatException
                ("bad minor version: " + minor);
        int major = stream.readUnsignedShort();
        if (major != 45)
            throw new MetaclassFormatException
                ("bad major version: " + major);
        
        // Read constant pool next:
        ConstantPool pool = ConstantPool.read(stream);
        
        // Read flags; the rest of the classfile is read by the subclass:
        int flags = stream.readUnsignedShort();
        StandaloneMetaclass c;
        // Bit 0x200 is the interface flag; the subclass chosen here decides isInterface, which
        // layoutMethodTable relies on.
        if ((flags & 0x200) == 0)
            c = new StandaloneSimpleClass(world, pool, flags);
        else
            c = new StandaloneInterface(world, pool, flags);
        c.readClassfileTail(stream);
        // Bytes left after the last attribute make the file invalid; isAtEnd consumes one byte to
        // find out.
        if (! isAtEnd(stream))
            throw new MetaclassFormatException("");
        return c;
    }
    
    /**
     * Items after the access flags are read in class-file order: this class, superclass,
     * interfaces, fields, methods, attributes; another order would misparse the stream.
     */
    protected void readClassfileTail(DataInput stream) 
            throws MetaclassLoaderException, IOException {
        int index = stream.readUnsignedShort();
        name = pool.getClassname(index);
        
        index = stream.readUnsignedShort();
        // A superclass index of 0 is legal only for java.lang.Object, so every other class ends up
        // with a non-null superclass.
        if (index == 0) {
            if (! name.equals("java.lang.Object"))
                throw new MetaclassFormatException
                    (name + " has no superclass");
        } else {
            superclass = (StandaloneMetaclass)findClass(pool.getClassname(index));
        }
        
        interfaces = new StandaloneInterface[stream.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            index = stream.readUnsignedShort();
            // Each entry is a constant pool class index, and the result is cast to
            // StandaloneInterface, so it must resolve to an interface metaclass.
            interfaces[i] = (StandaloneInterface)pool.getMetaclass(index);
        }
        
        // Read field and method descriptors:
        fields = new StandaloneField[stream.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++)
            fields[i] = new StandaloneField(this, stream);
            
        methods = new StandaloneMethod[stream.readUnsignedShort()];
        for (int i = 0; i < methods.length; i++) {
            StandaloneMethod method = new StandaloneMethod(this, stream);
            methods[i] = method;
            // Remembers the <clinit> method for hasStaticInitializer; if several appear, the last
            // one read is kept.
            if (method.isStaticInitializer())
                staticInitializer = method;
        }
        // Must run after the methods are read and the superclass resolved, since new slot numbers
        // continue from superclass.getMethodTableSize().
        layoutMethodTable();
        
        // Read metaclass attributes:
        readAttributes(this, stream);
    }
    
    /**
     * Gives a slot to each method that inMethodTable accepts. Numbering starts at 0 for an
     * interface, 1 for a class with no superclass, and otherwise at the superclass table size. A
     * method compatible with one declared in any superclass reuses that slot, and the rest take
     * fresh consecutive slots. Example: superclass size 5 and three table methods, one overriding
     * the superclass's slot 2: that one takes 2, the others take 5 and 6, and the size becomes 7.
     */
    private void layoutMethodTable() throws MetaclassLoaderException {
        // Lay out the method table:
        int index = isInterface() ? 0 : (superclass == null
                ? 1 : superclass.getMethodTableSize());
        l1: for (int i = 0; i < methods.length; i++) {
            StandaloneMethod method = methods[i];
            if (method.inMethodTable()) {
                if (! isInterface()) {
                    // Find corresponding superclass method, if any:
                    for (Metaclass sup = superclass; sup != null; 
                    sup = sup.getSuperclass()) {
                        // The walk stops at the nearest superclass declaring a compatible method,
                        // so the slot comes from the closest overridden method.
                        Method match = sup.matchMethod(method);
                        if (match != null) {
                            method.setMethodTableIndex
                                (match.getMethodTableIndex());
                            continue l1;    
                        }
                    }
                }                
                method.setMethodTableIndex(index++);
            }
        }
        // Subclasses start their numbering from this value, so it must be set before any subclass
        // is laid out.
        methodTableSize = index;
    }
    
    private int methodTableSize;
    public int getMethodTableSize() { return methodTableSize; }
    
    void readAttributes(AttributeReader object, DataInput stream)
            throws IOException, MetaclassLoaderException {
        int count = stream.readUnsignedShort();
        for (int i = 0; i < count; i++)
            readAttribute(object, stream);
    }
    
    /**
     * Each attribute is a name index, a 4-byte length, then that many bytes; the name picks a
     * handler from the given object's table, and the handler consumes the payload.
     */
    void readAttribute(AttributeReader object, DataInput stream)
            throws IOException, MetaclassLoaderException {
        String attr = getConstantName(stream.readUnsignedShort());
        AttributeHandler handler = object.attributeHandler(attr);
        int length = stream.readInt();
        // The length is unsigned in the file; a value above 2^31-1 reads as negative and is
        // reported as its unsigned value, e.g. 0x80000000 shows as 2147483648.
        if (length < 0)
            throw new MetaclassFormatException
                (attr + " length (" + (length & 0xffffffffL) + ") too long");
        // Attributes without a handler are skipped by their declared length. The last byte is
        // read, not skipped, since a file stream skips past its end without notice.
        if (handler == null) {
            if (length > 0) {
                if (stream.skipBytes(length - 1) < length - 1)
                    throw new EOFException(attr + " truncated");
                stream.readByte();
            }
        } else
            handler.read(this, object, stream, length);
    }

    /**
     * Handlers for class-level attributes, shared by all instances; only SourceFile is recognised
     * here, and any other attribute is skipped by readAttribute.
     */
    private static Hashtable attributeTable = new Hashtable();
    
    static {
        attributeTable.put("SourceFile", new AttributeHandler() {
                public void read(StandaloneMetaclass definer, Object object, 
                                 DataInput stream, int length) 
                        throws IOException, MetaclassLoaderException {
                    ((StandaloneMetaclass)object).
                            readSourceFile(stream, length);
                }
            });
    }
    
    public AttributeHandler attributeHandler(String name) {
        return (AttributeHandler)attributeTable.get(name);
    }
    
    /**
     * The SourceFile payload is exactly one constant pool index naming the file, hence the
     * required length of 2.
     */
    void readSourceFile(DataInput stream, int length)
            throws IOException, MetaclassLoaderException {
        check(length == 2, "SourceFile length must be 2");
        sourceFile = getConstantName(stream.readUnsignedShort());
    }
    
    void check(boolean assertion) throws MetaclassFormatException {
        if (! assertion) 
            throw new MetaclassFormatException();
    }
    
    void check(boolean assertion, String message)
            throws MetaclassFormatException {
        if (! assertion) 
            throw new MetaclassFormatException(message);
    }
    
    // DataInput has no available(), so probe for end of input by
    // trying to read one more byte.
    private static boolean isAtEnd(DataInput stream) throws IOException {
        try {
            stream.readByte();
            return false;
        } catch (EOFException e) {
            return true;
        }
    }
    
    public Enumeration enumerateFields() { return new ArrayEnumeration(fields); }
    /**
     * Matches on name and on type identity (==), so the JavaType must be the same object the field
     * reports; a missing field throws rather than returning null.
     */
    public Field getField(String name, JavaType type) 
            throws MetaclassLoaderException {
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        }
        throw new MetaclassLoaderException
            ("can't find field: " + type + " " + name);
    }

    private StandaloneMethod[] methods;
    public Enumeration enumerateMethods() { 
        return new ArrayEnumeration(methods); 
    }
    
    /**
     * Looks up by name alone: two or more methods with that name, as with overloads, throw as
     * ambiguous, and no match throws too.
     */
    public Method getMethod(String name) 
            throws MetaclassLoaderException {
        Method result = null;
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(name)) {
                if (result != null)
                    throw new MetaclassLoaderException
                        ("ambiguous method: " + this + "." + name);
                result = method;
            }
        }
        if (result == null)
            throw new MetaclassLoaderException
                ("can't find method: " + this + "." + name);
        return result;
    }

    public Method getMethod(int index) { return methods[index]; }
    
    /**
     * Requires an exact descriptor string match; the first method with that name and descriptor is
     * returned.
     */
    public Method getMethod(String name, String descriptor) 
            throws MetaclassLoaderException {
        for (int i = 0; i < methods.length; i++) {
            StandaloneMethod method = methods[i];
            if (method.getName().equals(name) && 
                    method.descriptorMatches(descriptor))
                return method;
        }
        throw new MetaclassLoaderException
            ("can't find method: " + name + " " + descriptor);
    }
    
    /**
     * Returns the first method declared in this class that is compatible with the given one, or
     * null; inherited methods are not searched, which is why layoutMethodTable walks the
     * superclass chain itself.
     */
    public Method matchMethod(Method method) {
        for (int i = 0; i < methods.length; i++)
            if (methods[i].compatible(method))
                return methods[i];
        return null;
    }
    
    // Metaclass methods delegating to the constant pool:
    public int getConstantPoolSize() { return pool.getSize(); }
    public int getConstantTag(int index) { return pool.getTag(index); }
    public int getConstantInt(int index) throws MetaclassLoaderException { 
        return pool.getInteger(index);
    }
    public long getConstantLong(int index) throws MetaclassLoaderException {
        return pool.getLong(index);
    }
    public float getConstantFloat(int index) throws MetaclassLoaderException {
        return pool.getFloat(index);
    }
    public double getConstantDouble(int index) 
            throws MetaclassLoaderException {
        return pool.getDouble(index);
    }
    public String getConstantString(int index) 
            throws MetaclassLoaderException {
        // The pool's value is cast to String, so the index must name a string constant.
        return (String)pool.getConstantValue(index);
    }
    public String getConstantName(int index) 
            throws MetaclassLoaderException {
        return pool.getName(index);
    }
    public ReferenceType getConstantClass(int index) 
            throws MetaclassLoaderException {
        return pool.getMetaclass(index);
    }
    public Field getConstantField(int index) 
            throws MetaclassLoaderException {
        return pool.getField(index);
    }
    public Method getConstantMethod(int index) 
            throws MetaclassLoaderException {
        return pool.getMethod(index);
    }
    public Object getConstantValue(int index) 
            throws MetaclassLoaderException {
        return pool.getConstantValue(index);
    }
    
    public String poolItemToString(int index) {
        return pool.toString(index);
    }
    
    /**
     * Set while reading methods; null means the class declares no <clinit>.
     */
    private StandaloneMethod staticInitializer = null;
    
    public boolean hasStaticInitializer() { 
        return staticInitializer != null;
    }
    
}
