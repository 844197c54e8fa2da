package cysaren.compiler;

/**
 * The type of a value, as the compiler reasons about it. Types are ordered by isSupertype; two
 * types neither of which covers the other combine into a UnionType.
 */
public abstract class Type extends CompilerObject implements PotentialType
{
  /**
   * True if every value of t is also a value of this type. The base rule: a type covers itself,
   * and a union whose every component it covers. Subclasses add their own rules.
   */
  public boolean isSupertype(Type t)
  {
    if (t == this)
      return true;
    if (t instanceof UnionType)
    {
      UnionType union = (UnionType) t;
      for (int i = 0; i < union.getComponentCount(); i++)
	if (!isSupertype(union.getComponent(i)))
	  return false;
      return true;
    }
    return false;
  }

  public boolean isSubtype(Type t)
  {
    return t.isSupertype(this);
  }

  /**
   * True if a value may have both types: one of them covers the other. For a union it is enough
   * that one component is compatible.
   */
  public boolean isCompatible(Type t)
  {
    if (t instanceof UnionType)
    {
      UnionType union = (UnionType) t;
      for (int i = 0; i < union.getComponentCount(); i++)
	if (isCompatible(union.getComponent(i)))
	  return true;
      return false;
    }
    return isSupertype(t) || t.isSupertype(this);
  }

  /**
   * The narrowest type that covers both this and t. A null t gives this, so a fold over several
   * types may start from null. If neither covers the other the result is a UnionType, whose
   * components are never unions themselves.
   */
  public Type union(Type t)
  {
    if (t == null || isSupertype(t))
      return this;
    if (t.isSupertype(this))
      return t;
    return UnionType.make(this, t);
  }

  /**
   * The kind of storage a value of this type needs on the target.
   */
  public abstract AllocationProxy getAllocationProxy(TargetMachine target);
}
