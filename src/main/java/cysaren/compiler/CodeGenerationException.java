package cysaren.compiler;

/**
 * A failure of a back end while emitting code. It is unchecked, so emitters may throw it from
 * methods that do not declare it.
 */
public class CodeGenerationException extends RuntimeException
{
  public CodeGenerationException()
  {
    super();
  }

  public CodeGenerationException(String message)
  {
    super(message);
  }
}
