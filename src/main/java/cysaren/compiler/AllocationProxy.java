package cysaren.compiler;

/**
 * The kind of storage a value needs (an int register, a double slot, ...): it allocates that
 * storage in a frame and tells which kinds compete for the same resources.
 */
public abstract class AllocationProxy
{
  /**
   * The name of the storage pool, e.g. "int".
   */
  public abstract String getResourceName();

  public abstract Location allocateLocal(Frame frame);

  public abstract Location allocateParameter(Frame frame);

  public abstract int totalRegisters();

  public abstract int availableRegisters(Frame frame);

  /**
   * True if values of the two kinds compete for the same storage.
   */
  public abstract boolean sharesResources(AllocationProxy proxy);

  /**
   * True if values of the two kinds may be given one location.
   */
  public abstract boolean canMerge(AllocationProxy proxy);
}
