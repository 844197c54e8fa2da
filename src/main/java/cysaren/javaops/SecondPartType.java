/*
 * Type given to the placeholder that stands for the second half of a long or double value. Three
 * shared instances exist: LONG, DOUBLE and UNKNOWN. forType maps a Java type to one of the first
 * two. Asking it for an allocation proxy throws, so a value of this type must not reach register
 * allocation.
 */
package cysaren.javaops;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.JavaType;

/**
 * Type representing the second half of a double or long value.
 *
 **/
public final class SecondPartType extends cysaren.compiler.Type {
    /**
     * Null only for UNKNOWN.
     */
    private String type;

    private SecondPartType(String type) {
	this.type = type;
    }

    public String toString() {
	return (type == null ? "unknown" : type) + ":2";
    }

    /**
     * Only second-part types match. UNKNOWN on either side matches any of them, otherwise the
     * names must be equal. So LONG accepts UNKNOWN but not DOUBLE.
     */
    public boolean isSupertype(cysaren.compiler.Type t) {
	if (t instanceof SecondPartType) {
	    if (type == null)
		return true;
	    SecondPartType t2 = (SecondPartType) t;
	    if (t2.type == null)
		return true;
	    return type.equals(t2.type);
	}
	return false;
    }

    public cysaren.compiler.AllocationProxy getAllocationProxy(cysaren.compiler.TargetMachine target) {
	throw new Error("second part type in live code");
    }

    public static final SecondPartType LONG = new SecondPartType("long");

    public static final SecondPartType DOUBLE = new SecondPartType("double");

    public static final SecondPartType UNKNOWN = new SecondPartType(null);

    /**
     * Types other than long and double have no second half and raise an InternalCompilerError.
     */
    public static SecondPartType forType(JavaType type) {
	if (type.isLongType())
	    return LONG;
	else if (type.isDoubleType())
	    return DOUBLE;
	else
	    throw new InternalCompilerError("type " + type + " has no second part");
    }
    
}
