package cysaren.javaops;

/**
 * An op that knows facts about a value and passes them to the checks that read it.
 */
public interface CheckEliminator {
   void propagateCheckElimination();
}
