package cysaren.metajava;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.compiler.UnionType;

/**
 * A Java type.  A JavaType may be a primitive type or a reference type.
 * This class adds several things to the general type system:
 *  <ul>
 *   <li>every type knows its containing "world"</li>
 *   <li>every type knows its corresponding "array" type</li>
 *  </ul>
 */

public abstract class JavaType extends Type {
    /**
     * This is filled on first use by getArrayType.
     */
    private ArrayType arrayType = null;


    // -- Location of this type --

    /**
     * Get the world that holds this type.
     */
    public abstract World getWorld();


    // -- Implementation-specific massaging --

    /**
     * Get the class name used internally to distinguish the type.
     * An array type is represented as "[" followed by the element name,
     * with class element names delimited by L and ;.
     */
    public abstract String getInternalClassName();

    public abstract boolean isReference();

    public abstract int getValueSize(TargetMachine machine);

    /**
     * Get the size of values of this type as an integral number of
     * JVM words.
     */
    public abstract int vmWords();


    // -- Type manipulation --

    /**
     * Get the array type made of elements of this type. The result is cached
     * so it may be used freely without excessive time or space overhead.
     */
    public ArrayType getArrayType() {
        // After the first call, the same ArrayType instance is always returned.
        if (arrayType == null)
            arrayType = new ArrayType(this);
        return arrayType;
    }

    /**
     * Get the promoted form of this type; by default the type itself.
     */
    public JavaType promoteType() {
        return this;
    }


    /**
     * Get the JavaType corresponding to a given type. In the case of a
     * union of reference types, any common supertype suffices. Static type
     * inference should be used to generate a type that is correct in all
     * cases.
     */
    public static JavaType forType(Type type) throws MetaclassLoaderException {
        // Every union component must be a ReferenceType, or the cast fails. The common supertype
        // is folded pairwise from the left: for three components it is (c0 with c1) with c2.
        if (type instanceof JavaType) {
            return (JavaType) type;
        } else if (type instanceof UnionType) {
            UnionType union = (UnionType) type;
            // Find any common supertype.
            ReferenceType common = (ReferenceType) union.getComponent(0);
            int n = union.getComponentCount();
            for (int i = 1; i < n; ++i) {
                ReferenceType t = (ReferenceType) union.getComponent(i);
                common = common.commonSupertype(t);
            }
            return common;
        } else {
            throw new InternalCompilerError
                    (type + " has no corresponding Java type");
        }
    }

    /**
     * Return true if an instance of this type is a reference (this may be
     * determined statically). For union types it returns true only if all
     * components are references.
     */
    public static boolean isReference(Type type) {
        if (type instanceof JavaType) {
            return ((JavaType) type).isReference();
        } else if (type instanceof UnionType) {
            UnionType union = (UnionType) type;
            int n = union.getComponentCount();
            for (int i = 0; i < n; ++i) {
                Type t = union.getComponent(i);
                // This tests each union component's class, not its isReference result.
                if (!(t instanceof ReferenceType))
                    return false;
            }
            return true;
        } else {
            // A Type that is neither a JavaType nor a union is never treated as a reference.
            return false;
        }
    }

    /**
     * Return true if this type is an array (this may be determined
     * statically). This test is strict: for union types is returns true
     * only if all components are arrays.
     */
    public boolean isArrayType() {
        return isArrayType(this);
    }

    /**
     * Return true if an instance of this type is an array (this may be
     * determined statically). This test is strict: for union types is returns
     * true only if all components are arrays.
     */
    public static boolean isArrayType(Type type) {
        // null counts as an array, so a union of arrays and null stays an array. The recursion
        // handles nested unions.
        if (type instanceof ArrayType || type instanceof NullType)
            return true;
        else if (type instanceof UnionType) {
            UnionType union = (UnionType) type;
            int n = union.getComponentCount();
            for (int i = 0; i < n; ++i) {
                Type t = union.getComponent(i);
                if (!isArrayType(t))
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * These type predicates default to false, and each concrete type overrides only its own.
     */
    public boolean isVoidType() {
        return false;
    }

    public boolean isBooleanType() {
        return false;
    }

    public boolean isByteType() {
        return false;
    }

    public boolean isShortType() {
        return false;
    }

    public boolean isCharType() {
        return false;
    }

    public boolean isIntType() {
        return false;
    }

    public boolean isLongType() {
        return false;
    }

    public boolean isFloatType() {
        return false;
    }

    public boolean isDoubleType() {
        return false;
    }

    /**
     * The static checks return false for any non-JavaType, including unions and null, and never
     * throw.
     */
    public static boolean isVoid(Type type) {
        return type instanceof JavaType && ((JavaType) type).isVoidType();
    }

    public static boolean isBoolean(Type type) {
        return type instanceof JavaType && ((JavaType) type).isBooleanType();
    }

    public static boolean isByte(Type type) {
        return type instanceof JavaType && ((JavaType) type).isByteType();
    }

    public static boolean isShort(Type type) {
        return type instanceof JavaType && ((JavaType) type).isShortType();
    }

    public static boolean isChar(Type type) {
        return type instanceof JavaType && ((JavaType) type).isCharType();
    }

    public static boolean isInt(Type type) {
        return type instanceof JavaType && ((JavaType) type).isIntType();
    }

    public static boolean isLong(Type type) {
        return type instanceof JavaType && ((JavaType) type).isLongType();
    }

    public static boolean isFloat(Type type) {
        return type instanceof JavaType && ((JavaType) type).isFloatType();
    }

    public static boolean isDouble(Type type) {
        return type instanceof JavaType && ((JavaType) type).isDoubleType();
    }

}
