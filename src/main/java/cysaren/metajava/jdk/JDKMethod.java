/*
 * Represents one method slot of a JDK-loaded class, reading its name, descriptor, access bits,
 * declared exceptions and method-table index through native calls keyed by that slot. Each derived
 * value is computed on first request and kept in a field, so later calls return the same objects.
 * Parameter and return types come from parsing the descriptor with the world's type readers, and
 * they feed getUniqueName, compatible and toString.
 */
package cysaren.metajava.jdk;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Code;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.common.Printing;

final class JDKMethod extends JDKMember implements Method {


  /**
   * Index into the defining class's method slots; JDKMetaclass stores this object at the same
   * index in its methods array.
   */
  private final int slot;

  JDKMethod(JDKMetaclass definer, int slot) {
    super(definer);
    this.slot = slot;
  }

  /**
   * Caches filled on first use; null means not yet computed.
   */
  private String name = null;
  private String signature = null;
  private JavaType returnType = null;
  private JavaType[] parameterTypes = null;
  private Metaclass[] exceptions = null;
  private Code code = null;

  public final int getMethodEntryIndex() {
    return slot;
  }

  int getAccessBits() {
    return getNativeAccessBits();
  }

  public String getName() {
    if (name == null) name = getNativeName();
    return name;
  }

  public boolean isConstructor() {
    return getName().equals("<init>");
  }

  /**
   * Always false, because JDKMetaclass leaves the static initializer slot empty and never creates
   * a JDKMethod for it.
   */
  public boolean isStaticInitializer() {
    return false;
  }

  public String getSignature() {
    if (signature == null) signature = getNativeSignature();
    return signature;
  }

  public JavaType getReturnType()
    throws MetaclassLoaderException 
  {
    if (returnType == null) parseSignature();
    return returnType;
  }

  public JavaType[] getParameterTypes() 
    throws MetaclassLoaderException
  {
    if (parameterTypes == null) parseSignature();
    return parameterTypes;
  }

  /**
   * Called only while both caches are null, which the asserts enforce. The descriptor is read left
   * to right, parameters then return type; leftover characters or a missing return type make it a
   * format error.
   */
  private void parseSignature() throws MetaclassLoaderException {
    JDKMember.assert_(returnType == null);
    JDKMember.assert_(parameterTypes == null);
    Reader reader = new StringReader(getSignature());
    JDKWorld world = definer.getJDKWorld();
    JavaType[] parameters = world.readParameters(reader, definer);
    JavaType result = world.readTypeDescriptor(reader, definer);
    try {
      if (reader.read() != -1 || result == null)
        throw new MetaclassFormatException("invalid method signature: "
                                           + getSignature());
    } catch (IOException e) {
      throw new MetaclassLoaderException("unexpected exception: " + e);
    }
    // Both caches are set only after validation, so a failed parse leaves them null and the next
    // call parses again.
    parameterTypes = parameters;
    returnType = result;
  }

  /**
   * Resolves every declared exception class on first call; one that cannot be resolved aborts the
   * lookup and leaves the cache null.
   */
  Metaclass[] getExceptions() throws MetaclassLoaderException {
    if (exceptions == null) {
      JDKMetaclass[] e = new JDKMetaclass[getNativeExceptionCount()];
      JDKWorld world = (JDKWorld)getWorld();
      for (int i = 0; i < e.length; i++) {
        Class exception = getNativeException(i);
        if (exception == null) 
          throw new MetaclassLoaderException
            (this + ": could not resolve exception " + i);
        e[i] = (JDKMetaclass)world.findType(exception);
      }
      exceptions = e;
    }
    return exceptions;
  }

  /**
   * Builds name(param,param,...) from the parsed types using each type's toString, e.g. a method f
   * with two parameters renders as f(first,second); the return type is left out.
   */
  public String getUniqueName() throws MetaclassLoaderException {
    StringBuffer buffer = new StringBuffer(getName());
    buffer.append('(');
    JavaType[] params = getParameterTypes();
    for (int i = 0; i < params.length; i++) {
      if (i > 0) buffer.append(',');
      buffer.append(params[i]);
    }
    buffer.append(')');
    return buffer.toString();
  }

  /**
   * Falls back to the bare name when the descriptor cannot be parsed, so printing never throws.
   */
  public String toString() {
    try {
      return getUniqueName();
    } catch (MetaclassLoaderException e) {
      return getName();
    }
  }

  private Type exceptionType = null;

  /**
   * Folds the declared exceptions with Type.union left to right: for E1, E2, E3 the result is
   * E1.union(E2).union(E3). With no declared exceptions it returns null and caches nothing.
   */
  public Type getExceptionType() throws MetaclassLoaderException {
    if (exceptionType == null) {
      Metaclass[] exceptions = getExceptions();
      if (exceptions.length == 0) return null;
      Type t = exceptions[0];
      for (int i = 1; i < exceptions.length; i++)
        t = t.union(exceptions[i]);
      exceptionType = t;
    }
    return exceptionType;
  }

  // Native and abstract methods have no code.
  public Code getCode() {
    // Created once per method and reused; for native or abstract methods the field stays null and
    // null is returned each time.
    if (code == null
        && !isNative() 
        && !isAbstract()) 
      code = new JDKCode(definer, slot);
    return code;
  }

  /**
   * Matches on name and on parameter types compared by identity; return type and declaring class
   * are not compared, and a descriptor that cannot be parsed counts as incompatible.
   */
  public boolean compatible(Method method) {
    if (!(method instanceof JDKMethod)) return false;
    if (!getName().equals(((JDKMethod)method).getName())) return false;
    try {
      JavaType[] t1 = getParameterTypes();
      JavaType[] t2 = method.getParameterTypes();
      if (t1.length != t2.length) return false;
      for (int i = 0; i < t1.length; i++)
        if (t1[i] != t2[i]) return false;
      return true;
    } catch (MetaclassLoaderException e) {
      return false;
    }
  }

  public int getMethodTableIndex() {
    // Only instance methods that are neither constructors nor private reach the native table
    // lookup, and a negative native index is also an internal error.
    if (isStatic()) throw new InternalCompilerError
      ("getMethodTableIndex invoked on static method " + this);
    if (isConstructor()) throw new InternalCompilerError
      ("getMethodTableIndex invoked on constructor " + this);
    if (isPrivate()) throw new InternalCompilerError
      ("getMethodTableIndex invoked on private method " + this);
    int index = getNativeMethodTableIndex();
    if (index < 0) 
      throw new InternalCompilerError
        ("invalid method table index " + index + " on method " + this);
    return index;
  }

  public void printTo(PrintStream out) {
    Printing.printMethod(out, this, 0);
  }


  private native String getNativeName();

  private native String getNativeSignature();

  private native int getNativeAccessBits();

  private native int getNativeExceptionCount();
  private native Class getNativeException(int slot);
  private native int getNativeMethodTableIndex();

  native boolean descriptorMatches(String s);

}
