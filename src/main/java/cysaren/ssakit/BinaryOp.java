/*
 * Stores two operand values and one result for an operation that reports itself pure and free of
 * side effects. Operands are addressed by index 0 and 1 for reading and replacement, and are
 * printed in infix form around the operation's name.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;

/**
 * Two-operand, single-result operations.
 *
 */

public abstract class BinaryOp extends SingleResultOp {

	protected BinaryOp(Variable result, Value source1, Value source2) {
		super(result);
		this.source1 = source1;
		this.source2 = source2;
	}

	protected Value source1, source2;

	public boolean isSideEffectFree() {
		return true;
	}

	public boolean isPure() {
		return true;
	}

	public int getSourceCount() {
		return 2;
	}

	public Value getSource(int i) {
		// Any index outside 0..1 fails the assertion; index 0 selects the first operand.
		CompilerObject.assert_(0 <= i && i <= 1);
		return (i == 0? source1 : source2);
	}

	protected void setSource(int index, Value value) {
		CompilerObject.assert_(0 <= index && index <= 1);
		if (index == 0) {
			source1 = value;
		} else {
			source2 = value;
		}
	}

	public void printExpression(PrintWriter out) {
		source1.printTo(out);
		out.print(" ");
		out.print(getName());
		out.print(" ");
		// Output reads first operand, name, second operand, e.g. "a + b" for a name of "+".
		source2.printTo(out);
	}

}
