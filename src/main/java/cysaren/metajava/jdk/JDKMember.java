/*
 * Base for members of a JDKMetaclass. Subclasses supply the name and the raw access bits, and
 * every is* query here decodes those bits with java.lang.reflect.Modifier. The world and defining
 * class both come from the definer passed to the constructor.
 */
package cysaren.metajava.jdk;

import java.lang.reflect.Modifier;

import cysaren.compiler.AssertionFailure;
import cysaren.metajava.Member;
import cysaren.metajava.Metaclass;
import cysaren.metajava.World;

abstract class JDKMember implements Member {
  protected JDKMember (JDKMetaclass definer) {
    this.definer = definer;
  }
  
  protected final JDKMetaclass definer;

  public final Metaclass getDefiningClass() { return definer; }
  public final World getWorld()             { return definer.getWorld(); }

  public abstract String getName();

  abstract int getAccessBits();

  public String getQualifiedName() {
    // Joins the definer's name and the member name with a dot, for example a class "p.C" with
    // member "f" gives "p.C.f".
    return definer.getName() + "." + getName();
  }
  public boolean isStatic()       { return Modifier.isStatic(getAccessBits()); }
  public boolean isFinal()        { return Modifier.isFinal(getAccessBits()); }
  public boolean isVolatile()     { return Modifier.isVolatile(getAccessBits()); }
  public boolean isTransient()    { return Modifier.isTransient(getAccessBits()); }
  public boolean isSynchronized() { return Modifier.isSynchronized(getAccessBits()); }
  public boolean isNative()       { return Modifier.isNative(getAccessBits()); }
  public boolean isAbstract()     { return Modifier.isAbstract(getAccessBits()); }
  public boolean isPrivate()      { return Modifier.isPrivate(getAccessBits()); }
  public boolean isProtected()    { return Modifier.isProtected(getAccessBits()); }
  public boolean isPublic()       { return Modifier.isPublic(getAccessBits()); }
  /**
   * True only when none of the public, private or protected bits is set.
   */
  public boolean isDefaultAccess() {
    return !(isPublic() || isPrivate() || isProtected());
  }
  /**
   * Gives the modifier keyword with a trailing space, or an empty string for package access.
   */
  public String accessibility() {
    return isPrivate() ? "private " :
      (isProtected() ? "protected " : (isPublic() ? "public " : ""));
  }
  /**
   * Same as accessibility, except package access gives "package" instead of an empty string.
   */
  public String accessLevel() {
    return isPrivate() ? "private " :
      (isProtected() ? "protected " : (isPublic() ? "public " : "package"));
  }

  /**
   * Gives only the simple name, without the defining class.
   */
  public String toString() { return getName(); }

  public static void assert_(boolean condition) {
    // Throws AssertionFailure whenever the condition is false.
    if (!condition)
      throw new AssertionFailure();
  }
}
