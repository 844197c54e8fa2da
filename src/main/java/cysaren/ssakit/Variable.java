package cysaren.ssakit;

/**
 * A value that is assigned by writers. The SSA hooks do nothing here; AssignableVariable and its
 * replacements override them during SSA construction.
 */
public abstract class Variable extends Value {

    abstract int addWriter(Writer writer);

    abstract void removeWriter(Writer writer);

    public abstract int getWriterCount();

    public abstract Writer getWriter(int n);

    protected abstract void setWriter(int n, Writer writer);

    /** Give the writer a new SSA name for this variable and make it current. */
    void pushSSADefIn(Writer writer, int resultIndex) {
    }

    /** Undo the matching pushSSADefIn. */
    void popSSADef() {
    }

    /**
     * The SSA name that reaches the current point of renaming. An SSA variable is its own name;
     * others have none.
     */
    SSAVariable currentReplacement() {
        return this instanceof SSAVariable ? (SSAVariable)this : null;
    }

    void pushSSAReplacement(SSAVariable variable) {
    }
}
