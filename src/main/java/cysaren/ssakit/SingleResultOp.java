package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.PotentialType;

/**
 * An op with exactly one result, printed as "dest := expression".
 */
public abstract class SingleResultOp extends SimpleOp {

    protected Variable dest;

    protected SingleResultOp(Variable dest) {
        this.dest = dest;
    }

    public int getResultCount() {
        return 1;
    }

    public Variable getResult(int index) {
        CompilerObject.assert_(index == 0);
        return dest;
    }

    protected void setResult(int index, Variable value) {
        CompilerObject.assert_(index == 0);
        dest = value;
    }

    protected PotentialType computeResultType(int n) throws CompilationException {
        CompilerObject.assert_(n == 0);
        return computeType();
    }

    /**
     * The type of the result, as a function of the sources. A DeferredType is resolved once all
     * initial types are known.
     */
    protected abstract PotentialType computeType() throws CompilationException;

    /** Print the right-hand side. */
    public abstract void printExpression(PrintWriter stream);

    /**
     * Prints "[type ]dest := expression"; the type only when the flowgraph's printTypes is set.
     */
    public void printTo(PrintWriter stream) {
        if (getBlock() != null && getFlowgraph().printTypes) {
            PotentialType t = dest.getPotentialType();
            if (t != null) {
                stream.print(t);
                stream.print(" ");
            }
        }
        dest.printTo(stream);
        stream.print(" := ");
        printExpression(stream);
    }
}
