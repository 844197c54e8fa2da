/*
 * Stand-in for the old VM's internal class data, used by the JNI stand-in library metajava_jdk
 * (stubs/native/metajava_jdk.c), which calls up into the static methods below.
 *
 * The old VM kept the structure, code and constant pool of every loaded class in its own memory.
 * Here they are read from the class's own class-file bytes (getResourceAsStream of the .class, which
 * reaches the JDK's classes through the runtime image), parsed once per Class and kept beside it.
 * Class names are resolved with Class.forName(name, false, loader), so no initializer runs.
 * Offsets, sizes and method-table indices come from the running VM and are found in the C part.
 */
package metajava_jdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;

public final class ClassFileImage {

  /* --- Reading --- */

  private static final ClassValue images = new ClassValue() {
    protected Object computeValue(Class c) {
      try {
        return new ClassFileImage(c);
      } catch (MetaclassLoaderException e) {
        return e;
      }
    }
  };

  /**
   * The image of c; a class without readable class-file bytes (a hidden, generated or array class)
   * fails with MetaclassLoaderException, which is remembered like an image.
   */
  static ClassFileImage of(Class c) throws MetaclassLoaderException {
    Object image = images.get(c);
    if (image instanceof MetaclassLoaderException)
      throw (MetaclassLoaderException)image;
    return (ClassFileImage)image;
  }

  private final Class reflection;

  private final int[] tags;       // 0 for index 0 and for the slot after a Long or Double
  private final int[] first;      // first index (or u1) of a reference entry
  private final int[] second;     // second index of a reference entry
  private final Object[] values;  // String for Utf8, Integer, Float, Long, Double

  private int sourceFileIndex = 0;

  private final int[] fieldAccess, fieldName, fieldDescriptor;
  private final int[] methodAccess, methodName, methodDescriptor;
  private final int[][] methodExceptions;
  private final int[] codeStart;  // offset of a Code attribute body in bytes, -1 without code

  private final byte[] bytes;

  private ClassFileImage(Class c) throws MetaclassLoaderException {
    reflection = c;
    bytes = readBytes(c);
    try {
      DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
      if (in.readInt() != 0xCAFEBABE)
        throw new MetaclassFormatException(c.getName() + ": bad magic number");
      in.readUnsignedShort();  // minor version
      in.readUnsignedShort();  // major version
      int n = in.readUnsignedShort();
      tags = new int[n];
      first = new int[n];
      second = new int[n];
      values = new Object[n];
      for (int i = 1; i < n; i++) {
        int tag = in.readUnsignedByte();
        tags[i] = tag;
        switch (tag) {
        case 1: values[i] = in.readUTF(); break;
        case 3: values[i] = new Integer(in.readInt()); break;
        case 4: values[i] = new Float(in.readFloat()); break;
        case 5: values[i++] = new Long(in.readLong()); break;
        case 6: values[i++] = new Double(in.readDouble()); break;
        case 7: case 8: case 16: case 19: case 20:
          first[i] = in.readUnsignedShort(); break;
        case 9: case 10: case 11: case 12: case 17: case 18:
          first[i] = in.readUnsignedShort();
          second[i] = in.readUnsignedShort();
          break;
        case 15:
          first[i] = in.readUnsignedByte();
          second[i] = in.readUnsignedShort();
          break;
        default:
          throw new MetaclassFormatException(c.getName() + ": unknown constant pool tag "
                                             + tag + " at index " + i);
        }
      }
      in.readUnsignedShort();  // access flags
      in.readUnsignedShort();  // this class
      in.readUnsignedShort();  // super class
      in.skipBytes(2 * in.readUnsignedShort());  // interfaces

      n = in.readUnsignedShort();
      fieldAccess = new int[n];
      fieldName = new int[n];
      fieldDescriptor = new int[n];
      for (int i = 0; i < n; i++) {
        fieldAccess[i] = in.readUnsignedShort();
        fieldName[i] = in.readUnsignedShort();
        fieldDescriptor[i] = in.readUnsignedShort();
        for (int a = in.readUnsignedShort(); a > 0; a--) {
          in.readUnsignedShort();
          in.skipBytes(in.readInt());
        }
      }

      n = in.readUnsignedShort();
      methodAccess = new int[n];
      methodName = new int[n];
      methodDescriptor = new int[n];
      methodExceptions = new int[n][];
      codeStart = new int[n];
      for (int i = 0; i < n; i++) {
        methodAccess[i] = in.readUnsignedShort();
        methodName[i] = in.readUnsignedShort();
        methodDescriptor[i] = in.readUnsignedShort();
        methodExceptions[i] = new int[0];
        codeStart[i] = -1;
        for (int a = in.readUnsignedShort(); a > 0; a--) {
          String name = utf8(in.readUnsignedShort());
          int length = in.readInt();
          if (name.equals("Code")) {
            codeStart[i] = bytes.length - in.available();
            in.skipBytes(length);
          } else if (name.equals("Exceptions")) {
            int[] e = new int[in.readUnsignedShort()];
            for (int k = 0; k < e.length; k++)
              e[k] = in.readUnsignedShort();
            methodExceptions[i] = e;
          } else
            in.skipBytes(length);
        }
      }

      for (int a = in.readUnsignedShort(); a > 0; a--) {
        String name = utf8(in.readUnsignedShort());
        int length = in.readInt();
        if (name.equals("SourceFile"))
          sourceFileIndex = in.readUnsignedShort();
        else
          in.skipBytes(length);
      }
    } catch (IOException e) {
      throw new MetaclassFormatException(c.getName() + ": truncated class file: " + e);
    }
  }

  private static byte[] readBytes(Class c) throws MetaclassLoaderException {
    String name = c.getName();
    InputStream in = c.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".class");
    if (in == null)
      throw new MetaclassLoaderException(name + ": no class file");
    try {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
          out.write(buffer, 0, n);
        return out.toByteArray();
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new MetaclassLoaderException(name + ": " + e);
    }
  }

  /* --- Constant pool --- */

  private void checkIndex(int i) throws MetaclassFormatException {
    if (i <= 0 || i >= tags.length)
      throw new MetaclassFormatException(reflection.getName() + ": constant pool index "
                                         + i + " out of range");
  }

  /** The value of entry i, which must have the given tag; a String entry gives its text. */
  private Object value(int i, int tag) throws MetaclassFormatException {
    checkIndex(i);
    if (tags[i] != tag)
      throw new MetaclassFormatException(reflection.getName() + ": expected tag " + tag
                                         + ", got " + tags[i] + ", at index " + i
                                         + " in the constant pool");
    return tag == 8 ? values[first[i]] : values[i];
  }

  private String utf8(int i) throws MetaclassFormatException {
    return (String)value(i, 1);
  }

  private String className(int i) throws MetaclassFormatException {
    value(i, 7);
    return utf8(first[i]);
  }

  /** Class, name and descriptor of a member reference (tags 9, 10 or 11). */
  private String[] memberRef(int i) throws MetaclassFormatException {
    checkIndex(i);
    int tag = tags[i];
    if (tag != 9 && tag != 10 && tag != 11)
      throw new MetaclassFormatException(reflection.getName()
                                         + ": expected a member reference, got tag " + tag
                                         + ", at index " + i + " in the constant pool");
    int nat = second[i];
    value(nat, 12);
    return new String[] { className(first[i]), utf8(first[nat]), utf8(second[nat]) };
  }

  public static int poolSize(Class c) throws MetaclassLoaderException {
    return of(c).tags.length;
  }

  public static int tag(Class c, int i) throws MetaclassLoaderException {
    ClassFileImage image = of(c);
    image.checkIndex(i);
    return image.tags[i];
  }

  public static int intValue(Class c, int i) throws MetaclassLoaderException {
    return ((Integer)of(c).value(i, 3)).intValue();
  }

  public static float floatValue(Class c, int i) throws MetaclassLoaderException {
    return ((Float)of(c).value(i, 4)).floatValue();
  }

  public static long longValue(Class c, int i) throws MetaclassLoaderException {
    return ((Long)of(c).value(i, 5)).longValue();
  }

  public static double doubleValue(Class c, int i) throws MetaclassLoaderException {
    return ((Double)of(c).value(i, 6)).doubleValue();
  }

  public static String stringValue(Class c, int i) throws MetaclassLoaderException {
    return ((String)of(c).value(i, 8)).intern();
  }

  /** The class a CONSTANT_Class entry names (array descriptors included), or null. */
  public static Class classAt(Class c, int i) {
    try {
      return load(c, of(c).className(i));
    } catch (Throwable t) {
      return null;
    }
  }

  /** Null when entry i resolves (entries other than classes always do), else the failure. */
  public static Object resolve(Class c, int i) {
    try {
      if (tag(c, i) == 7)
        load(c, of(c).className(i));
      return null;
    } catch (Throwable t) {
      return t;
    }
  }

  /* --- Class names --- */

  /** Loads a class without initializing it, as seen from referrer (null: the system loader). */
  private static Class load(Class referrer, String slashName) throws ClassNotFoundException {
    ClassLoader loader = referrer == null ? ClassLoader.getSystemClassLoader()
                                          : referrer.getClassLoader();
    return Class.forName(slashName.replace('/', '.'), false, loader);
  }

  /** The world's lookup: a missing class is reported as ClassNotFoundException, other failures as null. */
  public static Class findClass(String slashName) throws ClassNotFoundException {
    try {
      return load(null, slashName);
    } catch (LinkageError e) {
      return null;
    }
  }

  public static Class findClassFrom(Class referrer, String slashName) {
    try {
      return load(referrer, slashName);
    } catch (Throwable t) {
      return null;
    }
  }

  public static int interfaceCount(Class c) {
    return c.getInterfaces().length;
  }

  public static Class interfaceAt(Class c, int i) {
    return c.getInterfaces()[i];
  }

  public static String sourceFile(Class c) throws MetaclassLoaderException {
    ClassFileImage image = of(c);
    return image.sourceFileIndex == 0 ? null : image.utf8(image.sourceFileIndex);
  }

  /* --- Fields --- */

  public static int fieldCount(Class c) throws MetaclassLoaderException {
    return of(c).fieldName.length;
  }

  public static String fieldName(Class c, int slot) throws MetaclassLoaderException {
    ClassFileImage image = of(c);
    return image.utf8(image.fieldName[slot]);
  }

  public static String fieldDescriptor(Class c, int slot) throws MetaclassLoaderException {
    ClassFileImage image = of(c);
    return image.utf8(image.fieldDescriptor[slot]);
  }

  public static int fieldAccess(Class c, int slot) throws MetaclassLoaderException {
    return of(c).fieldAccess[slot];
  }

  private int findField(String name, String descriptor) throws MetaclassFormatException {
    for (int i = 0; i < fieldName.length; i++)
      if (utf8(fieldName[i]).equals(name) && utf8(fieldDescriptor[i]).equals(descriptor))
        return i;
    return -1;
  }

  /** Field lookup of JVMS 5.4.3.2: the class, its superinterfaces, then its superclass. */
  private static Class fieldOwner(Class c, String name, String descriptor)
    throws MetaclassLoaderException
  {
    if (of(c).findField(name, descriptor) >= 0) return c;
    Class[] supers = c.getInterfaces();
    for (int i = 0; i < supers.length; i++) {
      Class owner = fieldOwner(supers[i], name, descriptor);
      if (owner != null) return owner;
    }
    return c.getSuperclass() == null ? null : fieldOwner(c.getSuperclass(), name, descriptor);
  }

  /** The class declaring the field a Fieldref names, or null. */
  public static Class fieldRefClass(Class c, int i) {
    try {
      String[] ref = of(c).memberRef(i);
      return fieldOwner(load(c, ref[0]), ref[1], ref[2]);
    } catch (Throwable t) {
      return null;
    }
  }

  public static String fieldRefName(Class c, int i) throws MetaclassLoaderException {
    return of(c).memberRef(i)[1];
  }

  /* --- Methods --- */

  public static int methodCount(Class c) throws MetaclassLoaderException {
    return of(c).methodName.length;
  }

  public static String methodName(Class c, int slot) throws MetaclassLoaderException {
    ClassFileImage image = of(c);
    return image.utf8(image.methodName[slot]);
  }

  public static String methodDescriptor(Class c, int slot) throws MetaclassLoaderException {
    ClassFileImage image = of(c);
    return image.utf8(image.methodDescriptor[slot]);
  }

  public static int methodAccess(Class c, int slot) throws MetaclassLoaderException {
    return of(c).methodAccess[slot];
  }

  public static boolean isStaticInitializer(Class c, int slot) throws MetaclassLoaderException {
    return methodName(c, slot).equals("<clinit>");
  }

  public static int exceptionCount(Class c, int slot) throws MetaclassLoaderException {
    return of(c).methodExceptions[slot].length;
  }

  public static Class exceptionAt(Class c, int slot, int i) {
    try {
      ClassFileImage image = of(c);
      return load(c, image.className(image.methodExceptions[slot][i]));
    } catch (Throwable t) {
      return null;
    }
  }

  /** A descriptor may be given with '.' in place of '/'. */
  public static boolean descriptorMatches(Class c, int slot, String descriptor)
    throws MetaclassLoaderException
  {
    return methodDescriptor(c, slot).equals(descriptor.replace('.', '/'));
  }

  private int findMethod(String name, String descriptor) throws MetaclassFormatException {
    for (int i = 0; i < methodName.length; i++)
      if (utf8(methodName[i]).equals(name) && utf8(methodDescriptor[i]).equals(descriptor))
        return i;
    return -1;
  }

  /** The slot in c of the method with the name and descriptor of other's slot, or -1. */
  public static int matchMethod(Class c, Class other, int otherSlot) throws MetaclassLoaderException {
    return of(c).findMethod(methodName(other, otherSlot), methodDescriptor(other, otherSlot));
  }

  /** Method lookup of JVMS 5.4.3.3/4: superclasses first, then superinterfaces. */
  private static Class methodOwner(Class c, String name, String descriptor)
    throws MetaclassLoaderException
  {
    for (Class k = c; k != null; k = k.getSuperclass())
      if (of(k).findMethod(name, descriptor) >= 0) return k;
    Class owner = interfaceMethodOwner(c, name, descriptor);
    if (owner == null && c.isInterface())
      owner = methodOwner(Object.class, name, descriptor);
    return owner;
  }

  private static Class interfaceMethodOwner(Class c, String name, String descriptor)
    throws MetaclassLoaderException
  {
    for (Class k = c; k != null; k = k.getSuperclass()) {
      Class[] supers = k.getInterfaces();
      for (int i = 0; i < supers.length; i++) {
        if (of(supers[i]).findMethod(name, descriptor) >= 0) return supers[i];
        Class owner = interfaceMethodOwner(supers[i], name, descriptor);
        if (owner != null) return owner;
      }
    }
    return null;
  }

  /** The class declaring the method a Methodref or InterfaceMethodref names, or null. */
  public static Class methodRefClass(Class c, int i) {
    try {
      String[] ref = of(c).memberRef(i);
      Class k = load(c, ref[0]);
      // An array class has the methods of Object.
      return methodOwner(k.isArray() ? Object.class : k, ref[1], ref[2]);
    } catch (Throwable t) {
      return null;
    }
  }

  public static String methodRefName(Class c, int i) throws MetaclassLoaderException {
    return of(c).memberRef(i)[1];
  }

  public static String methodRefDescriptor(Class c, int i) throws MetaclassLoaderException {
    return of(c).memberRef(i)[2];
  }

  /* --- The running VM's view of a method --- */

  private static String descriptor(Class[] parameters, Class result) {
    StringBuilder b = new StringBuilder("(");
    for (int i = 0; i < parameters.length; i++)
      b.append(parameters[i].descriptorString());
    return b.append(')').append(result.descriptorString()).toString();
  }

  /** The reflected method or constructor for a slot, or null (an initializer or a filtered one). */
  public static Executable reflectedMethod(Class c, int slot) throws MetaclassLoaderException {
    String name = methodName(c, slot);
    String descriptor = methodDescriptor(c, slot);
    if (name.equals("<init>")) {
      Constructor[] constructors = c.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++)
        if (descriptor(constructors[i].getParameterTypes(), void.class).equals(descriptor))
          return constructors[i];
    } else {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++)
        if (methods[i].getName().equals(name)
            && descriptor(methods[i].getParameterTypes(), methods[i].getReturnType()).equals(descriptor))
          return methods[i];
    }
    return null;
  }

  /**
   * A reflected method or constructor through which the VM's data of a class with c's instance
   * size is reached: one of c's own or, when c has none (a synthetic class with only a static
   * initializer, a marker interface) and declares no instance field, one of its superclass's (of
   * Object for an interface); or null.
   */
  public static Executable sizeCarrier(Class c) throws MetaclassLoaderException {
    for (Class k = c; k != null; k = k.isInterface() ? Object.class : k.getSuperclass()) {
      Constructor[] constructors = k.getDeclaredConstructors();
      if (constructors.length > 0) return constructors[0];
      Method[] methods = k.getDeclaredMethods();
      if (methods.length > 0) return methods[0];
      ClassFileImage image = of(k);
      for (int i = 0; i < image.fieldAccess.length; i++)
        if ((image.fieldAccess[i] & 0x8) == 0) return null;
    }
    return null;
  }

  /* --- Code --- */

  private DataInputStream code(int slot) {
    if (codeStart[slot] < 0) return null;
    return new DataInputStream(new java.io.ByteArrayInputStream(bytes, codeStart[slot],
                                                                bytes.length - codeStart[slot]));
  }

  public static int maxStack(Class c, int slot) throws MetaclassLoaderException, IOException {
    DataInputStream in = of(c).code(slot);
    return in == null ? 0 : in.readUnsignedShort();
  }

  public static int maxLocals(Class c, int slot) throws MetaclassLoaderException, IOException {
    DataInputStream in = of(c).code(slot);
    if (in == null) return 0;
    in.readUnsignedShort();
    return in.readUnsignedShort();
  }

  public static byte[] bytecode(Class c, int slot) throws MetaclassLoaderException, IOException {
    DataInputStream in = of(c).code(slot);
    if (in == null) return new byte[0];
    in.readInt();
    byte[] code = new byte[in.readInt()];
    in.readFully(code);
    return code;
  }

  /** Four values a handler: start, end, handler pc and catch type index. */
  public static int[] exceptionTable(Class c, int slot) throws MetaclassLoaderException, IOException {
    DataInputStream in = of(c).code(slot);
    if (in == null) return new int[0];
    in.readInt();
    in.skipBytes(in.readInt());
    int[] table = new int[4 * in.readUnsignedShort()];
    for (int i = 0; i < table.length; i++)
      table[i] = in.readUnsignedShort();
    return table;
  }
}
