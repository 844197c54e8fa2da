package cysaren.compiler;

/**
 * Thrown by CompilerObject.assert_ when a condition the compiler relies on does not hold.
 */
public class AssertionFailure extends InternalCompilerError
{
  public AssertionFailure()
  {
    super("assertion failed");
  }
}
