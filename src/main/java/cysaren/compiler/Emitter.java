package cysaren.compiler;

/**
 * The operations common to all code emitters: the frame of a method, labels, jumps, copies and
 * the return.
 */
public interface Emitter
{
  void entry(String name, Location[] parameters);

  void end();

  void comment(String string);

  void printMessage(String message);

  void breakpoint(String message);

  void markLoopEntry();

  Label newLabel();

  Label newLabel(String name);

  void label(Label label);

  void returnAndExit(Type[] types, Location[] returnValues);

  void copy(Location dest, Location source);

  void jump(Label dest);
}
