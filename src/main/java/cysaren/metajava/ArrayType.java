/*
 * Stands for an array type built over a single element type, which may itself be an array, giving
 * nested dimensions. It takes its world from the element type. It builds its internal class name
 * once and caches it. It also works out covariant subtyping and the common supertype of two array
 * types for type merging.
 */
package cysaren.metajava;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;

/**
 * An n-dimensional array of some other type.
 */

public final class ArrayType extends ReferenceType {
    private final JavaType elementType;

    /**
     * The constructor is package-private; JavaType.getArrayType creates and caches the one
     * instance per element type.
     */
    ArrayType(JavaType elementType) {
        this.elementType = elementType;
    }

    /**
     * Get the element type. This may be a primitive type or another array
     * type.
     */

    public JavaType getElementType() {
        return elementType;
    }

    /**
     * Get the world that holds this type. The world is shared with
     * the element type.
     */

    public final World getWorld() {
        return elementType.getWorld();
    }

    public int getElementSize(TargetMachine machine) {
        return getElementType().getValueSize(machine);
    }

    // -- Type --

    private String internalName = null;

    public String getInternalClassName() {
        if (internalName == null) {
            JavaType t = getElementType();
            String tname = t.getInternalClassName();
            // For an element whose internal name is X, a class element gives "[LX;" and any other
            // element gives "[X". Nested arrays therefore add one bracket per dimension.
            if (t instanceof Metaclass)
                internalName = "[L" + tname + ";";
            else internalName = "[" + tname;
        }
        return internalName;
    }

    public boolean isSupertype(Type t) {
        // Arrays are covariant here, so an array of S counts as a supertype of an array of T when
        // S is a supertype of T.
        return super.isSupertype(t) ||
                (t instanceof ArrayType && elementType.isSupertype(((ArrayType) t).getElementType()));
    }

    // Array types are treated as implementing no interfaces.

    public boolean implementsInterface(Metaclass type) {
        return false;
    }

    public String toString() {
        return elementType + "[]";
    }

    public ReferenceType commonSupertype(ReferenceType type)
            throws MetaclassLoaderException {
        // Two arrays of reference elements, say A[] and B[] whose elements share supertype C, give
        // C[]. If either element type is primitive, the result is Object.
        if (type instanceof ArrayType) {
            if (elementType instanceof ReferenceType) {
                JavaType t = ((ArrayType) type).getElementType();
                if (t instanceof ReferenceType)
                    return ((ReferenceType) elementType)
                            .commonSupertype((ReferenceType) t)
                            .getArrayType();
            }
            return getWorld().getObjectClass();
        } else if (type instanceof Metaclass) {
            return ((Metaclass) type).getWorld().getObjectClass();
        } else if (type instanceof NullType) {
            // null merges with any array type to give the array type itself.
            return this;
        } else {
            throw new InternalCompilerError("no common supertype of " +
                    this + " and " + type);
        }
    }

}
