/*
 * An op with sources but no results: its result count is zero. Any request to read, replace or
 * compute the type of a result throws, either InvalidFlowgraph or InternalCompilerError.
 */
package cysaren.ssakit;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;

/**
 * An op executed for its effect only: it has sources but no results.
 */
public abstract class StatementOp extends SimpleOp {

    public StatementOp() {
    }

    public int getResultCount() {
        return 0;
    }

    public Variable getResult(int index) {
        throw new InvalidFlowgraph(this + " has no result " + index);
    }

    protected void setResult(int index, Variable value) {
        throw new InvalidFlowgraph(this + " has no result " + index);
    }

    protected PotentialType computeResultType(int n) {
        throw new InternalCompilerError(this + " has no result " + n);
    }
}
