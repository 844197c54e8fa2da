/*
 * Presents a class already loaded by the running JVM as a Metaclass. It answers queries from
 * java.lang.Class reflection and from native methods that read the class's fields, methods and
 * constant pool. Construction resolves the superclass through the shared JDKWorld, which creates
 * and caches one metaclass per Class. It also builds one JDKField per declared field slot and one
 * JDKMethod per method slot, leaving the static initializer slot empty. Interfaces, source file
 * and internal name are computed on first request and cached, and the constant-pool accessors
 * check an entry's tag before reading it and wrap native failures in MetaclassLoaderException.
 */
package cysaren.metajava.jdk;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Constant;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;
import cysaren.metajava.World;

/**
 *  An interface to class data loaded by the JDK
 */

public final class JDKMetaclass extends Metaclass {


  /**
   * The JVM class this metaclass describes; every query that is not native goes through it, and
   * inSameClassLoaderAs and isTrustedSystemClass read its class loader.
   */
  final Class reflection;

  /* --- Constructor --- */

  JDKMetaclass(Class reflection) throws MetaclassLoaderException {
    this.reflection = reflection;
    // Class.getSuperclass returns null for java.lang.Object and for interfaces, so those get no
    // superclass metaclass; otherwise the world lookup may construct the superclass's metaclass,
    // recursing up the chain before this metaclass itself is registered.
    Class superclass = reflection.getSuperclass();
    if (superclass == null) this.superclass = null;
    else this.superclass = findMetaclass(superclass);
    // One JDKField per declared field slot, indexed by slot number, so getField and
    // enumerateFields can read the array directly.
    fields = new JDKField[getDeclaredFieldCount()];
    for (int i = 0; i < fields.length; i++)
      fields[i] = new JDKField(this, i);
    // One entry per native method slot; the static initializer slot holds null and its index is
    // kept in staticInitializerIndex, so lookup by slot, the enumeration and the name lookups must
    // skip or reject null entries.
    methods = new JDKMethod[getDeclaredMethodCount()];
    for (int i = 0; i < methods.length; i++) {
      if (isStaticInitializer(i)) {
        methods[i] = null;
        // At most one static initializer is accepted; a second slot reporting one fails
        // construction with both slot numbers in the message.
        if (staticInitializerIndex >= 0)
          throw new MetaclassLoaderException(reflection.getName()
                                             + ": static initializers found at "
                                             + staticInitializerIndex
                                             + " and " + i);
        staticInitializerIndex = i;
      } else {
        methods[i] = new JDKMethod(this, i);
      }
    }
  }

  public Class getReflection() {
    return reflection;
  }

  /**
   * Every JDK metaclass belongs to the single system world, whatever its class loader.
   */
  final JDKWorld getJDKWorld() {
    return JDKWorld.SYSTEM_WORLD;
  }

  public final World getWorld() {
    return getJDKWorld();
  }

  /**
   * The world caches by Class, so repeated lookups for the same class return the same JDKMetaclass
   * object; identity comparisons elsewhere in this class depend on that.
   */
  private JDKMetaclass findMetaclass(Class clazz) throws MetaclassLoaderException {
    return (JDKMetaclass)getJDKWorld().findType(clazz);
  }

  public Metaclass findClass(String name) throws MetaclassLoaderException {
    // The native lookup takes the slash-separated form, so java.lang.String is looked up as
    // java/lang/String; a null result becomes a loader exception carrying the dotted name.
    Class c = findClassFromClass(name.replace('.', '/'));
    if (c == null) throw new MetaclassLoaderException(name + ": not found");
    return findMetaclass(c);
  }

  private native Class findClassFromClass(String name);

  public Metaclass getSuperclass() {
    return superclass;
  }

  /**
   * Only java.lang.Object has no superclass and is not an interface, since interfaces also report
   * no superclass.
   */
  public boolean isJavaLangObject() {
    return getSuperclass() == null && !isInterface();
  }

  /* --- Basic Information --- */

  public String toString() {
    return getName();
  }

  public String getName() {
    return reflection.getName();
  }

  public boolean isInterface() {
    return reflection.isInterface();
  }

  public int getInterfaceCount() {
    return getNativeInterfaceCount();
  }

  /**
   * Filled on the first getInterface call and reused afterwards; stays null until then.
   */
  private Metaclass[] interfaces = null;

  /**
   * The first call resolves every interface, not just the n-th, so a failure on any interface
   * surfaces here; n outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
   */
  public Metaclass getInterface(int n) throws MetaclassLoaderException {
    if (interfaces == null) {
      interfaces = new Metaclass[getInterfaceCount()];
      for (int i = 0; i < interfaces.length; i++) {
        Class interfaceReflection = getNativeInterface(i);
        CompilerObject.assert_(interfaceReflection != null);
        interfaces[i] = findMetaclass(interfaceReflection);
      }
    }
    return interfaces[n];
  }

  private final native int getNativeInterfaceCount();

  private final native Class getNativeInterface(int index);

  /* --- Access Bits --- */

  int getAccessBits() {
    // Class.getModifiers supplies the bits that isFinal, isAbstract, isPublic and usesInvokeSuper
    // decode with java.lang.reflect.Modifier.
    return reflection.getModifiers();
  }

  public boolean isFinal() {
    return Modifier.isFinal(getAccessBits());
  }

  public boolean isAbstract() {
    return Modifier.isAbstract(getAccessBits());
  }

  public boolean isPublic() {
    return Modifier.isPublic(getAccessBits());
  }

  // ACC_SUPER shares its bit with the synchronized modifier.
  public boolean usesInvokeSuper() {
    return Modifier.isSynchronized(getAccessBits());
  }

  /**
   * Only JDK metaclasses can be compared; classes from the bootstrap loader have a null loader, so
   * any two of them count as sharing a loader.
   */
  public boolean inSameClassLoaderAs(Metaclass other) {
    if (!(other instanceof JDKMetaclass))
      throw new InternalCompilerError("ClassLoader query crosses "
                                      + "metajava implementations");
    return
      this.reflection.getClassLoader() == ((JDKMetaclass)other).reflection.getClassLoader();
  }

  /**
   * Cached after the first native lookup; a null result is not cached, so the native call would be
   * made again on the next request.
   */
  private String sourceFile = null;

  public String getSourceFile() {
    if (sourceFile == null) sourceFile = getNativeSourceFile();
    return sourceFile;
  }

  private native String getNativeSourceFile();

  /* --- Inheritance Queries --- */

  private JDKMetaclass superclass;

  /**
   * First the inherited check, then the native subclass test when the other type is a JDK
   * metaclass; if this is java.lang.Object, every reference type counts as a subtype, and any
   * other pairing is false.
   */
  public boolean isSupertype(Type t) {
    if (super.isSupertype(t)) return true;
    if (t instanceof JDKMetaclass)
      return isNativeSuperclass((JDKMetaclass)t);
    else if (isJavaLangObject())
      return JavaType.isReference(t);
    else return false;
  }

  /**
   * Computed once from the dotted name, e.g. java.util.Vector becomes java/util/Vector, then
   * cached.
   */
  private String internalName = null;

  public String getInternalClassName() {
    if (internalName == null)
      internalName = getName().replace('.', '/');
    return internalName;
  }

  /* --- Fields --- */

  private final JDKField[] fields;

  /**
   * Returns the per-slot JDKField objects in slot order; each enumeration keeps its own cursor and
   * throws NoSuchElementException once past the last field.
   */
  public Enumeration enumerateFields() throws MetaclassLoaderException {
    return new Enumeration() {
      int n = 0;
      public boolean hasMoreElements() {
        return n < fields.length;
      }
      public Object nextElement() {
        if (n >= fields.length) throw new NoSuchElementException();
        return JDKMetaclass.this.fields[n++];
      }
    };
  }

  // Only fields declared in this class are searched.
  public Field getField(String name)
    throws MetaclassLoaderException
  {
    // Linear scan in slot order; the first field with that name is returned, and no match is an
    // exception rather than null.
    int n = getDeclaredFieldCount();
    for (int i = 0; i < n; i++) {
      Field field = fields[i];
      if (field.getName().equals(name)) return field;
    }
    throw new MetaclassLoaderException("can't find field: "
                                       + this + "." + name);
  }

  public Field getField(String name, JavaType type)
    throws MetaclassLoaderException 
  {
    // Types are compared by identity, which relies on the world handing out one JavaType object
    // per type; a name match with another type is an error, not a miss.
    Field field = getField(name);
    if (field.getType() != type)
      throw new MetaclassLoaderException(this + "." + field +
                                         " has type " + field.getType() +
                                         ", expected " + type);
    return field;
  }

  private native int getDeclaredFieldCount();

  /* --- Methods --- */

  private final JDKMethod[] methods;

  /**
   * A null slot is either the static initializer, reported as a loader exception, or an
   * inconsistency, reported as an internal error; a slot outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public Method getMethod(int slot) throws MetaclassLoaderException {
    if (methods[slot] == null) {
      if (isStaticInitializer(slot))
        throw new MetaclassLoaderException(this + ": access to "
                                           + "static initializer in slot " 
                                           + slot
                                           + " is disabled in metajava.jdk");
      else
        throw new InternalCompilerError(this + ": bad method slot " + slot);
    } else
      return methods[slot];
  }

  public Enumeration enumerateMethods() throws MetaclassLoaderException {
    return new Enumeration() {
      // Starts past slot 0 when that is the static initializer, and after each returned slot steps
      // over the initializer's slot. Example: with four slots and the initializer at 2, successive
      // calls return slots 0, 1 and 3, the cursor then reaches 4 and the enumeration ends.
      int index = staticInitializerIndex == 0 ? 1 : 0;
      public boolean hasMoreElements() {
        return index < methods.length;
      }
      public Object nextElement() {
        try {
          // A loader exception here could only come from a null non-initializer slot; it is
          // rethrown unchecked because Enumeration cannot declare it.
          JDKMethod result = (JDKMethod)getMethod(index++);
          // skip the static initializer slot
          if (index == staticInitializerIndex) index++;
          return result;
        } catch (MetaclassLoaderException e) {
          throw new InternalCompilerError(e.toString());
        }
      }
    };
  }

  /**
   * staticInitializerIndex stays -1 when construction found no static initializer slot.
   */
  public boolean hasStaticInitializer() {
    return staticInitializerIndex >= 0;
  }

  public native boolean isStaticInitializer(int slot);

  private int staticInitializerIndex = -1;

  private native int getDeclaredMethodCount();

  public Method getMethod(String name)
    throws MetaclassLoaderException
  {
    // Every non-null slot is examined so that a second method with the same name is reported as
    // ambiguous instead of the first being picked; overloaded methods need the descriptor variant.
    JDKMethod result = null;
    for (int i = 0; i < methods.length; i++) {
      JDKMethod method = methods[i];
      if (method != null && method.getName().equals(name)) {
        if (result != null)
          throw new MetaclassLoaderException
            ("ambiguous method: "
             + this + "." + name + ": "
             + result.getSignature() + " and "
             + method.getSignature());
        result = method;
      }
    }
    if (result == null)
      throw new MetaclassLoaderException("can't find method: "
                                         + this + "." + name);
    return result;
  }

  public Method getMethod(String name, String descriptor) 
    throws MetaclassLoaderException 
  {
    // Returns the first slot whose name matches and whose descriptor the native check accepts; the
    // static initializer's null entry is skipped.
    for (int i = 0; i < methods.length; i++) {
      JDKMethod method = methods[i];
      if (method != null && 
          method.getName().equals(name) && 
          method.descriptorMatches(descriptor))
        return method;
    }
    throw new MetaclassLoaderException("can't find method: "
                                       + name + descriptor);
  }
  
  public Method matchMethod(Method method) throws MetaclassLoaderException {
    // Non-JDK methods and a negative native result both yield null; otherwise the native call
    // supplies a slot in this class's methods array.
    if (!(method instanceof JDKMethod)) return null;
    int index = matchJDKMethod((JDKMethod)method);
    if (index < 0) return null;
    return methods[index];
  }

  public boolean implementsInterface(Metaclass type)
  {
    throw new Error("unimplemented");
  }

  /* --- Trusted System Classes --- */

  public boolean isTrustedSystemClass() {
    // Both conditions must hold: the class came from the bootstrap loader, which
    // Class.getClassLoader reports as null, and the inherited test accepts it too.
    return
      reflection.getClassLoader() == null
      && super.isTrustedSystemClass();
  }

  /* --- Constant Pool --- */

  private native Class getConstantFieldClass(int index);

  private native String getConstantFieldName(int index);

  private native Class getConstantMethodClass(int index);

  private native String getConstantMethodName(int index);

  public native String getConstantMethodSignature(int index);

  public native int getConstantPoolSize();

  public native int getConstantTag(int index);

  /**
   * Guards each typed read so a mismatched index fails here, naming the expected and actual tags
   * and the index, before any native value read.
   */
  private void expectTag(int index, int expect) throws MetaclassFormatException {
    int tag = getConstantTag(index);
    if (tag != expect)
      throw new MetaclassFormatException(this + ": expected tag " + expect
                                         + ", got " + tag
                                         + ", at index " + index 
                                         + " in the constant pool");
  }

  /**
   * Two-tag form used by getConstantMethod, where class and interface method references are both
   * accepted.
   */
  private void expectTag(int index, int expect1, int expect2) 
    throws MetaclassFormatException 
  {
    int tag = getConstantTag(index);
    if (tag != expect1 && tag != expect2)
      throw new MetaclassFormatException(this + ": expected tag " 
                                         + expect1 + " or " + expect2
                                         + ", got " + tag 
                                         + ", at index " + index
                                         + " in the constant pool");
  }

  public String getConstantName(int index) throws MetaclassLoaderException {
    throw new Error("unimplemented");
  }

  public int getConstantInt(int index) throws MetaclassLoaderException {
    expectTag(index, Constant.CONSTANT_Integer);
    return getConstantIntValue(index);
  }

  private native int getConstantIntValue(int index);

  public long getConstantLong(int index) throws MetaclassLoaderException {
    expectTag(index, Constant.CONSTANT_Long);
    return getConstantLongValue(index);
  }

  private native long getConstantLongValue(int index);

  public float getConstantFloat(int index) throws MetaclassLoaderException {
    expectTag(index, Constant.CONSTANT_Float);
    return getConstantFloatValue(index);
  }

  private native float getConstantFloatValue(int index);

  public double getConstantDouble(int index) throws MetaclassLoaderException {
    expectTag(index, Constant.CONSTANT_Double);
    return getConstantDoubleValue(index);
  }

  private native double getConstantDoubleValue(int index);

  public String getConstantString(int index) throws MetaclassLoaderException {
    // The entry goes through the native resolver before the tag is checked, so a resolution
    // failure surfaces as a loader exception naming this class and the index. Tag 8 is the string
    // tag that poolItemToString also quotes.
    resolveConstantPoolItem(index);
    expectTag(index, 8);
    return getConstantStringObject(index);
  }

  private native String getConstantStringObject(int index);

  public ReferenceType getConstantClass(int index)
    throws MetaclassLoaderException
  {
    expectTag(index, Constant.CONSTANT_Class);
    Class javaClass;
    // A null class from the native reader is turned into ClassNotFoundException inside the try, so
    // native exceptions and a null result share one wrapped message.
    try {
      javaClass = getConstantClassObject(index);
      if (javaClass == null) throw new ClassNotFoundException();
    } catch (Exception e) {
      throw new MetaclassLoaderException(this
                                         + ".getConstantClass("
                                         + index + "): " + e);
    }
    // Goes through the world cache, so the same Class always yields the same type object.
    return (ReferenceType)getJDKWorld().findType(javaClass);
  }

  private native Class getConstantClassObject(int index);

  public Field getConstantField(int index) throws MetaclassLoaderException {
    expectTag(index, Constant.CONSTANT_Fieldref);
    Class classObject;
    String name;
    try {
      classObject = getConstantFieldClass(index);
      name = getConstantFieldName(index);
      if (classObject == null || name == null)
        throw new ClassNotFoundException();
    } catch (Exception e) {
      throw new MetaclassLoaderException(this 
                                         + ".getConstantField("
                                         + index + "): " + e);
    }
    // The field is found by name among the referenced class's own declared fields only; the type
    // recorded in the reference is not compared.
    return findMetaclass(classObject).getField(name);
  }

  public Method getConstantMethod(int index) throws MetaclassLoaderException {
    expectTag(index, Constant.CONSTANT_Methodref, Constant.CONSTANT_InterfaceMethodref);
    Class classObject;
    String name, signature;
    try {
      classObject = getConstantMethodClass(index);
      name = getConstantMethodName(index);
      signature = getConstantMethodSignature(index);
      if (classObject == null || name == null || signature == null)
        throw new ClassNotFoundException();
    } catch (Exception e) {
      throw new MetaclassLoaderException(this 
                                         + ".getConstantMethod("
                                         + index + "): " + e);
    }
    // Methods are matched on name and descriptor, since a name-only lookup would fail on
    // overloads.
    return findMetaclass(classObject).getMethod(name, signature);
  }

  private final void resolveConstantPoolItem(int index) 
    throws MetaclassLoaderException 
  {
    Object exception;
    try {
      // The native resolver returns null on success and otherwise an object describing the
      // failure; a NoClassDefFoundError thrown during resolution is handled the same way.
      exception = resolvePoolItem(index);
    } catch (NoClassDefFoundError e) {
      exception = e;
    }
    if (exception != null)
      throw new MetaclassLoaderException
        ("constant pool resolution failure: class = " + this
         + ", index = " + index
         + ": " + exception);
  }
  
  private native Object resolvePoolItem(int index);

  public String poolItemToString(int index) {
    try {
      // Formats an entry for display; any loader exception becomes a placeholder string, so
      // callers never see a checked exception. Tags without a case, such as field and method
      // references, print as unknown.
      switch (getConstantTag(index)) {
      case Constant.CONSTANT_Class:
        return getConstantClass(index).toString();
      case Constant.CONSTANT_Integer:
        return Integer.toString(getConstantInt(index));
      case Constant.CONSTANT_Float:
        return Float.toString(getConstantFloat(index));
      case Constant.CONSTANT_Long:
        return Long.toString(getConstantLong(index));
      case Constant.CONSTANT_Double:
        return Double.toString(getConstantDouble(index));
      case 8:
        return "\"" + getConstantString(index) + "\"";
      default:
        return "<unknown constant tag "
          + getConstantTag(index)+ ">";
      }
    } catch (MetaclassLoaderException e) {
      return "<unresolvable constal pool entry at " + index + ">";
    }
  }

  public int getMethodPoolIndex(Method method)
    throws MetaclassLoaderException
  {
    // The method must be defined by this class.
    CompilerObject.assert_(method.getDefiningClass() == this);
    // Index 0 of a class-file constant pool is unused, so the scan starts at 1. The identity test
    // works because findMetaclass and the methods array give one shared object per method; the
    // first matching Methodref index is returned.
    int n = getConstantPoolSize();
    for (int i = 1; i < n; i++)
      try {
        if (getConstantTag(i) == Constant.CONSTANT_Methodref
            && getConstantMethod(i) == method)
          return i;
      } catch (MetaclassLoaderException e) {
        // An entry that does not resolve names some other method, so the scan goes on.
      }
    // Reaching here means no Methodref in this class's pool resolves to the method, which is
    // treated as an internal error rather than a loader exception.
    throw new InternalCompilerError("can't find method "
                                    + method + " in constant pool for "
                                    + this);
                                    
  }

  /* --- General --- */

  public native int getInstanceSize();

  /**
   * Native checks behind isSupertype and matchMethod.
   */
  public native boolean isNativeSuperclass(JDKMetaclass other);
  public native int matchJDKMethod(JDKMethod other);

}
