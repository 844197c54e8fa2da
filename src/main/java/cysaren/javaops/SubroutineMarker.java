package cysaren.javaops;

/**
 * Marks an execution state inside a jsr subroutine.
 */
interface SubroutineMarker {
   int getStartPC();
}
