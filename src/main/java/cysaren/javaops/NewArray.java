/*
 * Models the allocation of a new array as a checked operation that writes the new reference to its
 * destination variable. The element count is its only source and can be replaced through
 * setSource. When code is generated, it hands the destination, array type, constant-pool
 * reference, count location and both successor labels to a JavaOpEmitter. Because a freshly
 * allocated array is never null, it also tells null checks that read its result that they may
 * treat the value as non-null.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Reader;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/**
 * Instantiates a new array.
 *
 **/
public class NewArray extends cysaren.javaops.CheckedSingleResultOp implements cysaren.javaops.CheckEliminator {
    /**
     * Array type produced, also returned as the result type.
     */
    private final cysaren.metajava.ArrayType type;

    private final cysaren.metajava.ConstantPoolReference reference;

    private cysaren.ssakit.Value count;

    /**
     * Full form, with a destination variable, a normal successor and an exception successor.
     */
    public NewArray(cysaren.ssakit.Variable dest, cysaren.metajava.ArrayType type, cysaren.metajava.ConstantPoolReference reference, cysaren.ssakit.Value count, cysaren.ssakit.Node target, cysaren.ssakit.Node exceptionNode) {
	super(dest, target, exceptionNode);
	this.type = type;
	this.count = count;
	this.reference = reference;
    }

    /**
     * Builds the operation with no destination and no successors, which are passed to the
     * superclass as null.
     */
    public NewArray(cysaren.metajava.ArrayType type, cysaren.metajava.ConstantPoolReference reference, cysaren.ssakit.Value count) {
	super(null, null, null);
	this.type = type;
	this.count = count;
	this.reference = reference;
    }

    protected cysaren.compiler.Type getResultType() {
	return type;
    }

    public boolean isSideEffectFree() {
	return true;
    }

    public boolean isPure() {
	return false;
    }

    /**
     * Finds each NullCheckOp that reads the new array and tells it the value is not null. The
     * checks are gathered in a first pass and notified only once the scan of dest's readers is
     * finished. The vector is created only if at least one such check exists.
     */
    public void propagateCheckElimination() {
	Vector uses = null;
	for (int i = dest.getReaderCount() - 1; i >= 0; i--) {
	    Reader reader = dest.getReader(i);
	    if (reader instanceof NullCheckOp) {
		if (uses == null)
		    uses = new Vector();
		uses.add(reader);
	    }
	}
	if (uses != null) {
	    int n = uses.size();
	    for (int i = 0; i < n; i++)
		((NullCheckOp) uses.get(i)).valueIsNotNull(dest);
	}
    }

    /**
     * fallsThroughOnSuccess lets the emitter skip a jump when the success target comes next.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter) emitter).newArray(
		dest.getLocation(),
		type,
		reference,
		count.getLocation(),
		target.getLabel(emitter),
		exceptionNode.getLabel(emitter),
		fallsThroughOnSuccess(emitter)
		);
    }

    public void verify() throws VerificationException {
    }

    public void printExpression(PrintWriter stream) {
	stream.print("newArray " + type.getElementType() + "[" + count + "]");
    }

    /**
     * Count is the only source, so 0 is the only valid index for getSource and setSource.
     */
    public final int getSourceCount() {
	return 1;
    }

    public final cysaren.ssakit.Value getSource(int n) {
	CompilerObject.assert_(n == 0);
	return count;
    }

    protected final void setSource(int n, cysaren.ssakit.Value value) {
	CompilerObject.assert_(n == 0);
	count = value;
    }

    /**
     * Marks the enclosing method as one that allocates objects, on top of the properties the
     * superclass sets.
     */
    public void setProperties(cysaren.compiler.java.MethodProperties properties) {
	super.setProperties(properties);
	properties.allocatesObjects = true;
    }
}
