package cysaren.ssakit;

import cysaren.compiler.Type;

/**
 * An SSA variable made by hand, or for an assignable variable with a single definition. Its
 * creator holds the initial external reference.
 */
public class SimpleSSAVariable extends SSAVariable {

    private String name;

    public SimpleSSAVariable(String name) {
        super(null);
        this.name = name;
    }

    /** A null type is left unset, to be computed later. */
    public SimpleSSAVariable(String name, Type type) {
        this(name);
        if (type != null)
            setType(type);
    }

    public SimpleSSAVariable(Writer writer, String name) {
        super(writer);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
