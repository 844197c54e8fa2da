package cysaren.compiler;

/**
 * A fault inside the compiler itself, not in the code being compiled. It is unchecked.
 */
public class InternalCompilerError extends Error
{
  public InternalCompilerError(String message)
  {
    super(message);
  }
}
