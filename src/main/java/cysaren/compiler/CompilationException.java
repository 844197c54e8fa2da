package cysaren.compiler;

/**
 * The root of the failures to compile a method or class: the input is bad, cannot be loaded or
 * goes beyond what the compiler handles. It is checked.
 */
public class CompilationException extends Exception
{
  public CompilationException(String message)
  {
    super(message);
  }
}
