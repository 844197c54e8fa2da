/*
 * Counts how many small nodes can be allocated before the heap runs out, keeping each one
 * reachable through a growing linked list.
 */
package cysaren.tests;

public class Memory {
    double d, e, f, g, h;
    Memory ll;

    public static void main(String[] args) {
	int count = 0;
	try {
	    Memory list = null;
	    while (true) {
		Memory newnode = new Memory();
		newnode.ll = list;
		list = newnode;
		++count;
	    }
	} catch (OutOfMemoryError e) {
	}
	System.out.println("Object allocation count " + count);
    }
}
