/*
 * Represents one method of a class, either read from a class file or built directly from a name,
 * parameter types and return type. The stream constructor lets the superclass read its part and
 * then reads the method's attributes, with Code and Exceptions handled through the static handler
 * table. Parameter and return types are parsed lazily from the descriptor. Declared exceptions are
 * kept as constant pool indices until first requested. The defining metaclass assigns the
 * method-table slot after reading all methods, and getMethodTableIndex refuses to answer before
 * that.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Code;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.common.Printing;

class StandaloneMethod extends StandaloneMember 
        implements Method, AttributeReader {
    public StandaloneMethod(StandaloneMetaclass definer, String name,
                            JavaType[] parameters,  
                            JavaType returnType, int flags) {
        super(definer, name, flags);
        this.parameters = parameters;
        this.returnType = returnType;
    }
    
    public StandaloneMethod(StandaloneMetaclass definer, DataInput stream)
            throws MetaclassLoaderException, IOException {
        super(definer, stream);
        // Reads the attributes right after the superclass constructor has consumed its part of the
        // same stream; Code and Exceptions go to this class's handlers and others are skipped.
        definer.readAttributes(this, stream);
    }
    
    private JavaType returnType = null;

    /**
     * Both types come from one resolve call, so a successful parse happens at most once.
     */
    public JavaType getReturnType() throws MetaclassLoaderException { 
        if (returnType == null) resolve();
        return returnType; 
    }
    
    private JavaType[] parameters = null;

    public JavaType[] getParameterTypes() throws MetaclassLoaderException { 
        if (parameters == null) resolve();
        return parameters; 
    }

    /**
     * Parses the descriptor with one reader: parameters first, then the return type from where the
     * parameters stopped. Leftover characters or a missing return type make the signature invalid,
     * and an IOException from the StringReader is rewrapped as a loader exception.
     */
    protected void resolve() throws MetaclassLoaderException {
        Reader reader = new StringReader(getSignature());
        World world = definer.world;
        parameters = world.readParameters(reader, definer);
        returnType = world.readTypeDescriptor(reader, definer);
        try {
            if (reader.read() != -1 || returnType == null)
                throw new MetaclassFormatException
                    ("invalid method signature: " + getSignature());
        } catch (IOException e) {
            throw new MetaclassLoaderException
                ("unexpected exception: " + e);
        }
    }
    
    // Remaining Method API:
    public String getSignature() { return descriptor; }
    boolean descriptorMatches(String signature) {
        return descriptor.equals(signature);
    }
    
    /**
     * Compatibility means equal name and descriptor text; methods of other metajava
     * implementations never match.
     */
    public boolean compatible(Method otherMethod) {
        return otherMethod instanceof StandaloneMethod &&
            name.equals(((StandaloneMethod)otherMethod).name) &&
            descriptor.equals(((StandaloneMethod)otherMethod).descriptor);
    }
    
    public boolean isStaticInitializer() {
        return getName().equals("<clinit>");
    }
    public boolean isConstructor() {
        return getName().equals("<init>");
    }
    
    public String toString() {
        return "method " + getName();
    }
    
    private static Hashtable attributeTable = new Hashtable();
    
    /**
     * Holds one of three states: null before any Exceptions attribute, an int[] of constant pool
     * indices after reading, or a Metaclass[] once resolved.
     */
    private Object exceptions = null;
    private Metaclass[] getExceptions() throws MetaclassLoaderException {
        // Resolves the indices through the defining class's pool once and caches the classes in
        // place of the indices; with no attribute an empty array is stored.
        if (exceptions == null)
            exceptions = new Metaclass[0];
        else if (exceptions instanceof int[]) {
            int[] indices = (int[])exceptions;
            Metaclass definingClass = getDefiningClass();
            Metaclass[] classes = new Metaclass[indices.length];
            for (int i = 0; i < indices.length; i++)
                classes[i] = (Metaclass)definingClass.
                    getConstantClass(indices[i]);
            exceptions = classes;
        }
        return (Metaclass[])exceptions;
    }
    
    private Type exceptionType = null;
    
    /**
     * Folds the declared classes with Type.union, e.g. classes A, B and C give
     * A.union(B).union(C); with none declared the result stays null and is recomputed on each
     * call.
     */
    public Type getExceptionType() throws MetaclassLoaderException { 
        if (exceptionType == null) {
            Metaclass[] exceptions = getExceptions();
            if (exceptions.length != 0) {
                Type t = exceptions[0];
                for (int i = 1; i < exceptions.length; i++)
                    t = t.union(exceptions[i]);
                exceptionType = t;
            }
        }
        return exceptionType;
    }
    
    /**
     * The payload is a two-byte count followed by that many two-byte class indices; resolving them
     * is left to getExceptions.
     */
    void readExceptions(DataInput stream, int length)
            throws MetaclassLoaderException, IOException {
        check(exceptions == null, this + ": Exceptions attribute appears twice");
        int[] indices = new int[stream.readUnsignedShort()];
        for (int i = 0; i < indices.length; i++)
            indices[i] = stream.readUnsignedShort();
        exceptions = indices;
    }
    
    private Code code = null;
    
    public Code getCode() { return code; }
    
    /**
     * A method may carry at most one Code attribute, and abstract or native methods may carry
     * none.
     */
    void readCode(DataInput stream, int length)
            throws MetaclassLoaderException, IOException {
        check(code == null, this + ": Code attribute appears twice");
        check(! isAbstract(), this + ": abstract method has Code");
        check(! isNative(), this + ": native method has Code");
        code = new StandaloneCode(definer, stream);
    }

    public AttributeHandler attributeHandler(String name) {
        return (AttributeHandler)attributeTable.get(name);
    }

    /**
     * Static methods, constructors and private methods are kept out of the method table, so they
     * never receive a slot and the index accessors reject them.
     */
    public boolean inMethodTable() {
        return ! (isStatic() || isConstructor() || isPrivate());
    }
    
    /**
     * -1 means no slot has been assigned yet.
     */
    private int methodTableIndex = -1;
    
    static {
        attributeTable.put("Exceptions", new AttributeHandler() {
                public void read(StandaloneMetaclass definer, Object object, 
                                 DataInput stream, int length) 
                        throws IOException, MetaclassLoaderException {
                    ((StandaloneMethod)object).readExceptions(stream, length);
                }
            });
        attributeTable.put("Code", new AttributeHandler() {
                public void read(StandaloneMetaclass definer, Object object, 
                                 DataInput stream, int length) 
                        throws IOException, MetaclassLoaderException {
                    ((StandaloneMethod)object).readCode(stream, length);
                }
            });
    }
    
    public int getMethodTableIndex() {
        if (! inMethodTable())
            throw new InternalCompilerError
                (this + ": not in method table");
        int index = methodTableIndex;
        if (index < 0)
            throw new InternalCompilerError
                (this + ": invalid method table index " + index);
        return index;
    }
    
    public void setMethodTableIndex(int index) {
        if (! inMethodTable())
            throw new InternalCompilerError
                (this + ": not in method table");
        if (index < 0)
            throw new InternalCompilerError
                ("invalid method table index " + index);
        methodTableIndex = index;
    }
    
    /**
     * Always throws; this implementation provides no method entry indices.
     */
    public int getMethodEntryIndex() {
        throw new InternalCompilerError
            ("method entry indices not yet available in metajava.standalone");
    }
    
    public void printTo(PrintStream out) {
        Printing.printMethod(out, this, 0);
    }
}
