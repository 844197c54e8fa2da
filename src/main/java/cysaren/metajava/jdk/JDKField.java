/*
 * Represents one field of a JDKMetaclass, picked out by a slot number, and gets its name,
 * signature, modifiers and instance offset through native methods.
 */
package cysaren.metajava.jdk;

import java.io.PrintStream;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.Printing;

final class JDKField extends JDKMember implements Field {
  public JDKField (JDKMetaclass definer, int slot) {
    super(definer);
    this.slot = slot;
  }

  private final int slot;

  private String name = null;
  private JavaType type = null;

  public String getName() {
    if (name == null)
      name = getNativeName();
    return name;
  }
  public JavaType getType() throws MetaclassLoaderException {
    // Parsed on first use with the defining class as referrer, so class names in the signature
    // resolve from that class.
    if (type == null)
      type = getWorld().parseType(getNativeSignature(), definer);
    return type;
  }
  int getAccessBits() { return getNativeAccessBits(); }

  /**
   * This implementation never reports a constant value.
   */
  public boolean hasConstantValue() { return false; }
  public Object getConstantValue() { return null; }
  
  public int getInstanceOffset() {
    // Only instance fields have an offset, so a static field is rejected here.
    if (isStatic())
      throw new InternalCompilerError("getInstanceOffset invoked on static field "
				      + this);
    return getJDKInstanceOffset();
  }

  public void printTo(PrintStream out) {
    Printing.printField(out, this, 0);
  }


  private native String getNativeName();
  private native String getNativeSignature();
  private native int getNativeAccessBits();
  private native int getJDKInstanceOffset();
}
