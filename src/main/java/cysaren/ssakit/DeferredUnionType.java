package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.util.Vector;

/**
 * The union of the types of some sources (a phi's or a copy's), deferred while one of them is not
 * known.
 */
public class DeferredUnionType extends DeferredType {

    private Value[] sources;

    /** Deferred types met in a cycle through this one, widened once this one is resolved. */
    private Vector dependents = null;

    private DeferredUnionType(Variable dest, Value[] sources) {
        super(dest);
        this.sources = sources;
    }

    /**
     * The union of the source types when all are known, else a deferred union. dest itself and
     * null sources do not count.
     */
    public static PotentialType create(Variable dest, Value[] sources) {
        Type result = null;
        for (int i = 0; i < sources.length; i++) {
            Value source = sources[i];
            if (source == null || source == dest)
                continue;
            PotentialType t = source.getPotentialType();
            if (!(t instanceof Type))
                return new DeferredUnionType(dest, sources);
            result = ((Type)t).union(result);
        }
        if (result == null)
            return new DeferredUnionType(dest, sources);
        return result;
    }

    protected Type resolveType() throws CompilationException {
        Type result = null;
        for (int i = 0; i < sources.length; i++) {
            Value source = sources[i];
            if (source == null || source == target)
                continue;
            PotentialType t = source.getPotentialType();
            Type type;
            if (t instanceof DeferredType) {
                DeferredType deferred = (DeferredType)t;
                if (deferred.isResolving()) {
                    deferred.merge(this);
                    continue;
                }
                type = deferred.resolve();
            }
            else
                type = (Type)t;
            if (type != null)
                result = type.union(result);
        }
        return result;
    }

    /**
     * Resolves this type, then widens the types that depend on it through a cycle.
     */
    public Type resolve() throws CompilationException {
        Type type = super.resolve();
        if (type != null && dependents != null) {
            Vector waiting = dependents;
            dependents = null;
            for (int i = 0; i < waiting.size(); i++)
                ((DeferredType)waiting.get(i)).widen(type);
        }
        return type;
    }

    protected void merge(PotentialType type) {
        if (dependents == null)
            dependents = new Vector();
        dependents.add(type);
    }

    public String exprToString() {
        StringBuffer buffer = new StringBuffer("union(");
        for (int i = 0; i < sources.length; i++) {
            if (i > 0)
                buffer.append(", ");
            buffer.append(sources[i]);
        }
        return buffer.append(")").toString();
    }
}
