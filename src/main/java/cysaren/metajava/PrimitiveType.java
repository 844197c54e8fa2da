package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaMachine;

/**
 * One of the nine primitive types (void included) of a world. Each is told apart by its
 * descriptor character.
 */
public class PrimitiveType extends JavaType {
    private final World world;
    private final char descriptor;
    private final String name;

    PrimitiveType(World world, char descriptor, String name) {
        this.world = world;
        this.descriptor = descriptor;
        this.name = name;
    }

    public World getWorld() {
        return world;
    }

    /**
     * The descriptor character, for example "I"; array types put "[" in front of it.
     */
    public String getInternalClassName() {
        return String.valueOf(descriptor);
    }

    public boolean isReference() {
        return false;
    }

    /**
     * Long and double take two JVM words, void none.
     */
    public int vmWords() {
        switch (descriptor) {
        case 'J':
        case 'D':
            return 2;
        case 'V':
            return 0;
        default:
            return 1;
        }
    }

    /**
     * The size in bytes of a value, as an array element stores it.
     */
    public int getValueSize(TargetMachine machine) {
        switch (descriptor) {
        case 'Z':
        case 'B':
            return 1;
        case 'C':
        case 'S':
            return 2;
        case 'I':
        case 'F':
            return 4;
        case 'J':
        case 'D':
            return 8;
        default:
            return 0;
        }
    }

    /**
     * The newarray type code of arrays of this type: 4 boolean, 5 char, 6 float, 7 double, 8 byte,
     * 9 short, 10 int, 11 long.
     */
    public int getArrayTypeTag() {
        switch (descriptor) {
        case 'Z': return 4;
        case 'C': return 5;
        case 'F': return 6;
        case 'D': return 7;
        case 'B': return 8;
        case 'S': return 9;
        case 'I': return 10;
        case 'J': return 11;
        default:
            throw new InternalCompilerError("no array type code for " + name);
        }
    }

    /**
     * boolean, byte, char and short are computed as int.
     */
    public JavaType promoteType() {
        switch (descriptor) {
        case 'Z':
        case 'B':
        case 'C':
        case 'S':
            return world.INT;
        default:
            return this;
        }
    }

    /**
     * A primitive type has no subtypes but itself.
     */
    public boolean isSupertype(Type t) {
        return t == this;
    }

    /**
     * Values narrower than int live in int storage.
     */
    public AllocationProxy getAllocationProxy(TargetMachine target) {
        JavaMachine machine = (JavaMachine) target;
        switch (descriptor) {
        case 'J':
            return machine.getLongAllocationProxy();
        case 'F':
            return machine.getFloatAllocationProxy();
        case 'D':
            return machine.getDoubleAllocationProxy();
        case 'V':
            throw new InternalCompilerError("no storage for void values");
        default:
            return machine.getIntAllocationProxy();
        }
    }

    public boolean isVoidType() { return descriptor == 'V'; }
    public boolean isBooleanType() { return descriptor == 'Z'; }
    public boolean isByteType() { return descriptor == 'B'; }
    public boolean isShortType() { return descriptor == 'S'; }
    public boolean isCharType() { return descriptor == 'C'; }
    public boolean isIntType() { return descriptor == 'I'; }
    public boolean isLongType() { return descriptor == 'J'; }
    public boolean isFloatType() { return descriptor == 'F'; }
    public boolean isDoubleType() { return descriptor == 'D'; }

    /**
     * The Java keyword, for example "int".
     */
    public String toString() {
        return name;
    }
}
