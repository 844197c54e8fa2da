/*
 * Keeps a tree of named timers under a root that is either a time or a memory-allocation timer,
 * with top marking the active node. newTimer and startTimer descend by making a child of top the
 * new top, and pop stops top and climbs back to its parent, so calls must nest like a stack. pause
 * and restart act on the whole chain from top to root, and print walks the tree from root.
 */
package cysaren.util;

import java.io.PrintStream;

public class TimerTree {
    /**
     * root is fixed at construction; top is the active timer and becomes null once root itself has
     * been popped, after which newTimer and startTimer return null.
     */
    private Timer root, top;


    public TimerTree(boolean timeMemory)
    {
	if (timeMemory)
	    root = new MemoryTimer(this, null, "memory allocation");
	else root = new TimeTimer(this, null, "time");
	top = root;
    }
    
    public TimerTree()
    {
	this(false);
    }


    /**
     * Always creates a fresh child under top, even when one with the same name already exists,
     * registers it with its parent and makes it the new top.
     */
    public Timer newTimer(String name)
    {
	if (top == null) return null;

	top = root.newTimer(this, top, name);
	top.getParent().addChild(top);
	return top;
    }


    public Timer startTimer(String name)
    {
	if (top == null) return null;

	// Reuses a child of top with an equal name by restarting it, so a phase entered repeatedly
	// maps to one node instead of a new sibling each time.
	int n = top.children.size();
	for (int i = 0; i < n; i++) {
	    Timer t = (Timer) top.children.get(i);
	    if (name.equals(t.getName())) {
		t.restart();
		top = t;
		return t;
	    }
	}
	return newTimer(name);
    }


    /* pop() pops the top timer and makes its parent the new top */
    public void pop()
    {
	if (top != null) {
	    top.stop();
	    top = top.getParent();
	}
    }


    public void pop(String name)
    {
	if (top != null) {
	    if (! name.equals(top.getName())) {
		throw new Error("TimerTree.pop(" + name + "): " +
				top.getName() + " is top of active timers");
	    }
	    pop();
	}
    }


    public void pause()
    {
	// Stops every timer from top up to root; all must be running, or an Error is thrown part-way,
	// after the lower ones have already been stopped.
	for (Timer timer = top; timer != null; timer = timer.getParent()) {
	    if (! timer.clockIsRunning())
		throw new Error("clock is not running");
	    timer.stop();
	}
    }


    public void restart()
    {
	for (Timer timer = top; timer != null; timer = timer.getParent()) {
	    if (timer.clockIsRunning()) {
		throw new Error("clock is running");
	    }
	    timer.restart();
	}
    }
    
  

    public void printHeader(PrintStream stream, String prefix,
			    Counter[] baselines)
    {
	stream.print(prefix + "timing");
	boolean parens = false;
	for (int i = 0; i < baselines.length; i++) {
	    if (parens)
		stream.print(", ");
	    else {
		stream.print(" (");
		parens = true;
	    }
	    stream.print(baselines[i]);
	}
	if (parens)
	    stream.print(")");
	stream.println();
    }


    public void print(PrintStream stream,int maxLevel, String prefix,
		      Counter[] baselines)
    {
	root.print(stream, prefix, 0, maxLevel, baselines);
    }


    public void print(PrintStream stream,int maxLevel, String prefix,
		      Counter baseline)
    {
	print(stream, maxLevel, prefix, new Counter[] {baseline});
    }


    public void print(PrintStream stream,int maxLevel, String prefix)
    {
	print(stream, maxLevel, prefix, new Counter[] {});
    }


    public void print(PrintStream stream, int maxLevel)
    {
	print(stream, maxLevel, "", new Counter[] {});
    }

    public void print(PrintStream stream)
    {
	print(stream, Integer.MAX_VALUE, "", new Counter[] {});
    }


    int indentation = 2;
    int nameWidth = 30;
    int timeWidth = 6;
}
