/*
 * Holds per-method facts as public mutable fields that callers set and read directly. toString
 * renders the stack and local sizes plus whichever boolean flags are true.
 */
package cysaren.compiler.java;

public class
MethodProperties
{
    public int maxStack;
    public int maxLocals;
    public boolean isSynchronized;
    public boolean isStatic;
    public String className;
    public boolean isLeafNode;
    public boolean allocatesObjects;
    public boolean throwsExceptions;
    public boolean catchesExceptions;
    public int maxMultiNewArrayDimensions;

    public String
    toString()
    {
	StringBuffer buffer = new StringBuffer();
	// The label reads maxLocal, and className and maxMultiNewArrayDimensions are never printed.
	// For example, maxStack=2, maxLocals=1 and isStatic give "(maxStack=2,maxLocal=1,isStatic)".
	buffer.append("(maxStack=" + maxStack + ",maxLocal=" + maxLocals);
	if (isSynchronized)
	    buffer.append(",isSynchronized");
	if (isStatic)
	    buffer.append(",isStatic");
	if (isLeafNode)
	    buffer.append(",isLeafNode");
	if (allocatesObjects)
	    buffer.append(",allocatesObjects");
	if (throwsExceptions)
	    buffer.append(",throwsExceptions");
	if (catchesExceptions)
	    buffer.append(",catchesExceptions");
	buffer.append(")");
	return buffer.toString();
    }
}
