package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;

/**
 * A type that cannot be computed yet, because it depends on values whose types come later (for
 * example over a loop's back edge). It is resolved once all initial types are known.
 */
public abstract class DeferredType implements PotentialType {

    /** The value whose type this is. */
    protected Value target;

    private boolean resolving = false;
    private boolean resolved = false;
    private Type type;

    protected DeferredType(Value target) {
        this.target = target;
    }

    /**
     * Compute the type and give it to the target. The result is kept. A resolution that comes
     * back to this type while it is being resolved gets null: undetermined for now.
     */
    public Type resolve() throws CompilationException {
        if (resolved)
            return type;
        if (resolving)
            return null;
        resolving = true;
        try {
            type = resolveType();
        }
        finally {
            resolving = false;
        }
        if (type != null) {
            resolved = true;
            target.setType(type);
        }
        return type;
    }

    public boolean isResolving() {
        return resolving;
    }

    /**
     * Add a contribution that arrived after resolution (through a cycle), and give the target the
     * wider type. A type left undetermined by the cycle takes the contribution as it is.
     */
    protected void widen(Type contribution) {
        if (contribution == null)
            return;
        type = resolved ? contribution.union(type) : contribution;
        resolved = true;
        target.setType(type);
    }

    protected abstract Type resolveType() throws CompilationException;

    public abstract String exprToString();

    /**
     * Called on a type that is being resolved when another deferred type meets it in a cycle: the
     * other one's type depends on this one's final result.
     */
    protected abstract void merge(PotentialType type);

    public String toString() {
        return exprToString();
    }
}
