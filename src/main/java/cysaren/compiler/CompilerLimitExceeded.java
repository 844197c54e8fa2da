package cysaren.compiler;

/**
 * The input is valid but goes beyond a limit of the compiler, e.g. a spanning tree that is too deep.
 */
public class CompilerLimitExceeded extends CompilationException
{
  public CompilerLimitExceeded(String message)
  {
    super(message);
  }
}
