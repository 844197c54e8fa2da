/*
 * Gives World subclasses two shared services: cached metaclasses for core library classes, and a
 * parser for JVM type descriptors. Parsing starts in parseType or readParameters and goes through
 * readTypeDescriptor, which reads one character per call and recurses for array elements. It hands
 * class names to readClassName and resolves them through the referrer's findClass. A null result
 * marks a closing ')' or the end of input, and readParameters uses it to stop. The cache fields
 * are filled on first use by their getters and cleared together by releaseResources, so the next
 * getter call loads again.
 */
package cysaren.metajava.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;
import cysaren.util.Vector;

/** Partial implementation, meant to be subclassed.
 */
public abstract class CommonWorld extends World {
  /** Simple testing code */
  public void runMain(String[] args) {
    // Each argument is loaded and printed on its own, and a failed load only prints the error, so
    // the loop goes on with the next name.
    for (int i = 0; i < args.length; i++) {
      try {
        Metaclass metaclass = loadClass(args[i]);
        metaclass.printTo(System.out);
      } catch (MetaclassLoaderException e) {
        System.out.println(args[i] + ": " + e);
      }
    }
  }


  /**
   * Turns a checked load failure into an InternalCompilerError, because the core classes asked for
   * below are needed for the world to work at all.
   */
  private Metaclass loadRequiredClass(String name) {
    try {
      return loadClass(name);
    } catch (MetaclassLoaderException e) {
      throw new InternalCompilerError(name
        + ": unable to load required class (" + e + ")");
    }
  }


  private Metaclass objectClass = null;
  public Metaclass getObjectClass() {
    if (objectClass == null)
      objectClass = loadRequiredClass("java.lang.Object");
    return objectClass;
  }
  private Metaclass classClass = null;
  public Metaclass getClassClass() {
    if (classClass == null)
      classClass = loadRequiredClass("java.lang.Class");
    return classClass;
  }
  private Metaclass stringClass = null;
  public Metaclass getStringClass() {
    if (stringClass == null)
      stringClass = loadRequiredClass("java.lang.String");
    return stringClass;
  }
  private Metaclass throwableClass = null;
  public Metaclass getThrowableClass() {
    if (throwableClass == null)
      throwableClass = loadRequiredClass("java.lang.Throwable");
    return throwableClass;
  }
  private Metaclass securityManagerClass = null;
  public Metaclass getSecurityManagerClass() {
    if (securityManagerClass == null)
      securityManagerClass
      = loadRequiredClass("java.lang.SecurityManager");
    return securityManagerClass;
  }
  private Metaclass resourceBundleClass = null;
  public Metaclass getResourceBundleClass() {
    if (resourceBundleClass == null)
      resourceBundleClass
      = loadRequiredClass("java.util.ResourceBundle");
    return resourceBundleClass;
  }

  private Type uncheckedType = null;
  /** Returns a <code>Type</code> representing union of
   * <code>java.lang.RuntimeException</code> and
   * <code>java.lang.Error</code>.
   */
  public Type getUncheckedExceptionType() {
    // Built once from the two loaded classes and then reused, so Error and RuntimeException are
    // each loaded only on the first call.
    if (uncheckedType == null)
      uncheckedType = loadRequiredClass("java.lang.Error")
        .union(loadRequiredClass("java.lang.RuntimeException"));
    return uncheckedType;
  }

  /**
   * Drops every cached class and the union type, so the next getter call loads them again.
   */
  public void releaseResources() {
    objectClass = classClass = stringClass = throwableClass
      = securityManagerClass = resourceBundleClass = null;
    uncheckedType = null;
  }


  /** Translates the code for the primitive type in the <code>newarray</code>
   *  instruction to an array type ("[primitive").
   */
  public ArrayType getArrayTypeForPrimitive(int c)
    throws MetaclassFormatException {
    // The tags are the JVM newarray atype codes: for example, 10 gives INT.getArrayType(), an int
    // array. Any other value, such as 3, is rejected as a format error.
    switch (c) {
    case 4:   return BOOLEAN.getArrayType();
    case 5:   return CHAR.getArrayType();
    case 6:   return FLOAT.getArrayType();
    case 7:   return DOUBLE.getArrayType();
    case 8:   return BYTE.getArrayType();
    case 9:   return SHORT.getArrayType();
    case 10:  return INT.getArrayType();
    case 11:  return LONG.getArrayType();
    default:
      throw new MetaclassFormatException("illegal newarray type tag: "
                                       + c);
    }
  }


  /** Reads a type descriptor from a reader.
   * Returns null at a closing ')' or at the end of input.
   */
  public JavaType readTypeDescriptor(Reader reader, Metaclass referrer)
    throws MetaclassLoaderException {
    try {
      int c = reader.read();
      switch (c) {
      case EOF: return null;
      case 'I': return INT;
      case 'D': return DOUBLE;
      case 'Z': return BOOLEAN;
      case 'B': return BYTE;
      case 'C': return CHAR;
      case 'F': return FLOAT;
      case 'J': return LONG;
      case 'S': return SHORT;
      case 'V': return VOID;

      // Reads up to the terminating ';' and resolves the name relative to the referrer, for
      // example "Ljava/lang/String;" resolves java.lang.String.
      case 'L':  return referrer.findClass(readClassName(reader));
      case '[':
        // Recursion lets arrays nest: for "[[I", the inner call returns INT, which becomes int[]
        // and then int[][].
        JavaType element = readTypeDescriptor(reader, referrer);
        if (element == null)
          throw new MetaclassFormatException("missing array element type");
        return element.getArrayType();
      // Returning null here is how readParameters finds the end of the parameter list.
      case ')':  return null;
      default:
        throw new MetaclassFormatException("illegal signature tag: '" + (char)c + "'");
      }
    } catch (IOException e) {
      throw new MetaclassLoaderException("unexpected exception: " + e);
    }
  }

  private String readClassName(Reader r)
    throws MetaclassLoaderException, IOException {
    StringBuffer buffer = new StringBuffer();
    boolean start = true;
    // The start flag means each segment must begin with an identifier-start character:
    // "java/lang/String;" gives "java.lang.String", while "a//b;" fails with "empty package name".
    for (;;) {
      int nextchar = r.read();
      if (nextchar == EOF)
        throw new MetaclassFormatException("unterminated class name");
      char ch = (char)nextchar;
      if (ch == ';')
        return buffer.toString();
      if (start ? Character.isJavaIdentifierStart(ch)
          : Character.isJavaIdentifierPart(ch)) {
        buffer.append(ch);
        start = false;
      } else if (ch == '/' || ch == '.') {
        if (start)
          throw new MetaclassFormatException("empty package name");
        start = true;
        // Both '/' and '.' are stored as '.', so either separator style gives the same dotted
        // name.
        buffer.append('.');
      } else {
        throw new MetaclassFormatException("illegal character '" + ch
            + "' in class name");
      }
    }
  }

  /**
   * Matches the -1 that Reader.read returns at end of stream.
   */
  private static final int EOF = -1;


  /** Returns the type corresponding to a type descriptor string.
   */
  public JavaType parseType(String s, Metaclass referrer)
    throws MetaclassLoaderException {
    Reader r = new StringReader(s);
    try {
      JavaType t = readTypeDescriptor(r, referrer);
      // The whole string must be exactly one descriptor. For example, "I" is accepted, "II" fails
      // because a character is left over, and ")" fails because t is null.
      if (r.read() == EOF && t != null)
        return t;
      throw new MetaclassFormatException("invalid type string: " + s);
    } catch (IOException e) {
      throw new MetaclassFormatException("unexpected exception: " + e);
    }
  }


  /** Read parameters for method/constructor signature from a reader.
   * Also consumes the closing ')' of the method type descriptor.
   */
  public JavaType[] readParameters(Reader reader, Metaclass referrer)
    throws MetaclassLoaderException {
    int c;
    try {
      // Only the opening '(' is read here. Later IOExceptions are wrapped inside
      // readTypeDescriptor.
      c = reader.read();
      if (c != '(')
        throw new MetaclassFormatException("bad method signature start: '" +
                                           (char)c + "'");
    } catch (IOException e) {
      throw new MetaclassLoaderException("unexpected exception: " + e);
    }
    Vector types = new Vector();
    JavaType type;
    // For "(I[Ljava/lang/String;)V" this collects INT and a String array, then stops at ')' and
    // leaves the reader at 'V' for the return type.
    while ((type = readTypeDescriptor(reader, referrer))
           != null)
      types.add(type);
    JavaType[] parameters = new JavaType[types.size()];
    types.copyInto(parameters);
    return parameters;
  }
}
