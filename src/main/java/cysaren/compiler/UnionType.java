package cysaren.compiler;

import java.io.PrintWriter;

/**
 * A value of one of several types, none of which covers another, e.g. the unchecked exceptions
 * (Error or RuntimeException). Made by Type.union.
 */
public class UnionType extends Type
{
  private final Type[] components;

  private UnionType(Type[] components)
  {
    this.components = components;
  }

  /**
   * Unites the components of a and b (each a union or a single type), keeping only those that no
   * other component covers.
   */
  static Type make(Type a, Type b)
  {
    Type[] all = new Type[count(a) + count(b)];
    int n = 0;
    n = collect(a, all, n);
    n = collect(b, all, n);

    Type[] kept = new Type[n];
    int k = 0;
    for (int i = 0; i < n; i++)
    {
      boolean covered = false;
      for (int j = 0; j < n && !covered; j++)
	// Of two components that cover each other (equal types), the first is kept.
	if (j != i && all[j].isSupertype(all[i]) &&
	    (j < i || !all[i].isSupertype(all[j])))
	  covered = true;
      if (!covered)
	kept[k++] = all[i];
    }

    if (k == 1)
      return kept[0];
    Type[] result = new Type[k];
    System.arraycopy(kept, 0, result, 0, k);
    return new UnionType(result);
  }

  private static int count(Type t)
  {
    return t instanceof UnionType ? ((UnionType) t).getComponentCount() : 1;
  }

  private static int collect(Type t, Type[] into, int n)
  {
    if (t instanceof UnionType)
    {
      UnionType union = (UnionType) t;
      for (int i = 0; i < union.getComponentCount(); i++)
	into[n++] = union.getComponent(i);
    }
    else
      into[n++] = t;
    return n;
  }

  public int getComponentCount()
  {
    return components.length;
  }

  public Type getComponent(int i)
  {
    return components[i];
  }

  /**
   * A union covers a type that one of its components covers, and a union whose every component it
   * covers.
   */
  public boolean isSupertype(Type t)
  {
    if (super.isSupertype(t))
      return true;
    if (t instanceof UnionType)
      return false;
    for (int i = 0; i < components.length; i++)
      if (components[i].isSupertype(t))
	return true;
    return false;
  }

  public boolean isCompatible(Type t)
  {
    for (int i = 0; i < components.length; i++)
      if (components[i].isCompatible(t))
	return true;
    return false;
  }

  /**
   * The components are references in practice, which all take the same storage.
   */
  public AllocationProxy getAllocationProxy(TargetMachine target)
  {
    return components[0].getAllocationProxy(target);
  }

  public void printTo(PrintWriter stream)
  {
    stream.print("(");
    for (int i = 0; i < components.length; i++)
    {
      if (i > 0)
	stream.print(" | ");
      stream.print(components[i]);
    }
    stream.print(")");
  }
}
