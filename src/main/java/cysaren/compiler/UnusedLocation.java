package cysaren.compiler;

/**
 * The location of a result that nothing reads. Back ends store nothing to it.
 */
public final class UnusedLocation extends Location
{
  public static final UnusedLocation UNUSED = new UnusedLocation();

  private UnusedLocation()
  {
  }

  public String toString()
  {
    return "unused";
  }
}
