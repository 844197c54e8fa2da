/*
 * Provides the single JDKWorld that maps JVM Class objects and class names to metajava types. Two
 * tables cache results, one keyed by dotted class name and one keyed by Class, the latter seeded
 * with the primitive types. loadClass and findType create a JDKMetaclass the first time a class is
 * seen and register it, so later lookups return the same object; releaseResources empties both
 * tables and re-seeds the primitives.
 */
package cysaren.metajava.jdk;

import java.util.Hashtable;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.CommonWorld;

public class JDKWorld extends CommonWorld {


  private JDKWorld() {
    initializePrimitiveTypes();
  }

  static {
    System.loadLibrary("metajava_jdk");
  }

  public final static JDKWorld SYSTEM_WORLD =
    new JDKWorld();
			    
  /**
   * Checks the name cache with the dotted name first; on a miss the native lookup takes the slash
   * form, and the new metaclass is registered in both tables.
   */
  public Metaclass loadClass(String name)
    throws MetaclassLoaderException
  {
    Object c = classnameTable.get(name);
    if (c != null) return (JDKMetaclass)c;
    try {
      Class reflection = findClass(name.replace('.', '/'));
      if (reflection == null) 
        throw new MetaclassLoaderException("class not found: " + name);
      Metaclass metaclass = new JDKMetaclass(reflection);
      classnameTable.put(name, metaclass);
      reflectionTable.put(reflection, metaclass);
      return metaclass;
    } catch (ClassNotFoundException e) {
      throw new MetaclassLoaderException(name + ": " + e);
    }
  }
    
  private native Class findClass(String name)
    throws ClassNotFoundException;

  /**
   * Cached types, primitives included, return at once. Array classes are not stored but derived
   * from their component type's array type, recursing once per dimension. Any other class gets a
   * new metaclass registered by Class, and by name only when its loader is the bootstrap loader,
   * reported as null.
   */
  public JavaType findType(Class type)
    throws MetaclassLoaderException
  {
    assert_(type != null);
    Object t = reflectionTable.get(type);
    if (t != null) return (JavaType)t;
    if (type.isPrimitive()) 
      throw new InternalCompilerError("unfound primitive type: "
                                      + type);
    if (type.isArray()) {
      return findType(type.getComponentType()).getArrayType();
    }
    Metaclass metaclass = new JDKMetaclass(type);
    reflectionTable.put(type, metaclass);
    if (type.getClassLoader() == null)
      classnameTable.put(type.getName(), metaclass);
    return metaclass;
  }

  private Hashtable
   classnameTable = new Hashtable(),
   reflectionTable = new Hashtable();


  /**
   * Maps each primitive Class to the shared primitive type constant, so findType never builds a
   * metaclass for a primitive.
   */
  private void initializePrimitiveTypes() {
    reflectionTable.put(boolean.class, BOOLEAN);
    reflectionTable.put(char.class, CHAR);
    reflectionTable.put(byte.class, BYTE);
    reflectionTable.put(short.class, SHORT);
    reflectionTable.put(long.class, LONG);
    reflectionTable.put(int.class, INT);
    reflectionTable.put(float.class, FLOAT);
    reflectionTable.put(double.class, DOUBLE);
    reflectionTable.put(void.class, VOID);
  }

  public static void main(String[] args)
    throws MetaclassLoaderException
  {
    SYSTEM_WORLD.runMain(args);
  }

  
  public String toString() {
    return "JDKWorld";
  }

  public static void assert_(boolean condition) {
    if (!condition) 
      throw new AssertionFailure();
  }

  
  /**
   * New tables drop every cached metaclass; re-seeding keeps findType working for primitives
   * afterwards.
   */
  public void releaseResources() {
    super.releaseResources();
    classnameTable = new Hashtable();
    reflectionTable = new Hashtable();
    initializePrimitiveTypes();
  }


}
