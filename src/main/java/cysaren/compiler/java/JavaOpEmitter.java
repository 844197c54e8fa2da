/*
 * Declares, for back ends, one emit method per Java bytecode operation, split by operand kind,
 * because a Location carries only a size in words and no Java type. Operands and results come as
 * Locations, the result mostly first as dest, and branch targets as Labels. Allocation, calls and
 * class initialization take a successLabel and an exceptionLabel, and getPendingException can
 * fetch the exception that is pending. The interface also carries the general Emitter operations
 * and the cycle counter hooks of Counters.
 */
package cysaren.compiler.java;

import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * An emitter for the operations of Java bytecode: one method per operation, with the operands in
 * Locations and branch targets as Labels. Back ends implement it; DebugEmitter traces the calls
 * and passes them on. Every method may throw the unchecked CodeGenerationException.
 */
public interface JavaOpEmitter extends Emitter, Counters {

    // Constants.

    void loadNullConstant(Location dest);
    /**
     * The value's Java type picks the method, as dest tells only its size: one word for int and
     * float, two for long and double.
     */
    void loadIntConstant(Location dest, int value);
    void loadLongConstant(Location dest, long value);
    void loadFloatConstant(Location dest, float value);
    void loadDoubleConstant(Location dest, double value);
    /**
     * value is the string's text and reference its constant pool entry; both describe the same
     * constant.
     */
    void loadStringConstant(Location dest, String value, ConstantPoolReference reference);
    void loadKnownException(Location dest, Metaclass exceptionType);

    // Handles.

    void dereferenceHandle(Location pointer, Location handle);

    // Arithmetic: dest = source1 op source2, or dest = op source.

    void addInt(Location dest, Location source1, Location source2);
    void addLong(Location dest, Location source1, Location source2);
    void addFloat(Location dest, Location source1, Location source2);
    void addDouble(Location dest, Location source1, Location source2);
    void subInt(Location dest, Location source1, Location source2);
    void subLong(Location dest, Location source1, Location source2);
    void subFloat(Location dest, Location source1, Location source2);
    void subDouble(Location dest, Location source1, Location source2);
    void mulInt(Location dest, Location source1, Location source2);
    void mulLong(Location dest, Location source1, Location source2);
    void mulFloat(Location dest, Location source1, Location source2);
    void mulDouble(Location dest, Location source1, Location source2);
    void divInt(Location dest, Location source1, Location source2);
    void divLong(Location dest, Location source1, Location source2);
    void divFloat(Location dest, Location source1, Location source2);
    void divDouble(Location dest, Location source1, Location source2);
    /**
     * In Java terms the remainder takes the sign of source1: -7 rem 3 gives -1, and 7 rem -3 gives
     * 1.
     */
    void remInt(Location dest, Location source1, Location source2);
    void remLong(Location dest, Location source1, Location source2);
    /**
     * Java's float remainder truncates the quotient: 5.5 rem 2 gives 1.5, where the IEEE
     * remainder, rounding the quotient to nearest, would give -0.5.
     */
    void remFloat(Location dest, Location source1, Location source2);
    void remDouble(Location dest, Location source1, Location source2);
    void negInt(Location dest, Location source);
    void negLong(Location dest, Location source);
    void negFloat(Location dest, Location source);
    void negDouble(Location dest, Location source);
    void complementBoolean(Location dest, Location source);
    void complementCanonicalBoolean(Location dest, Location source);
    /**
     * source1 is the value and source2 the count; Java uses only the low five bits of an int count
     * and six of a long count, so 1 shifted left 33 as an int gives 2.
     */
    void shiftIntLeft(Location dest, Location source1, Location source2);
    void shiftLongLeft(Location dest, Location source1, Location source2);
    void shiftIntRight(Location dest, Location source1, Location source2);
    void shiftLongRight(Location dest, Location source1, Location source2);
    /**
     * Zeros come in from the top, as with Java's >>>: -8 shifted right by 1 as an int gives
     * 2147483644.
     */
    void shiftUnsignedIntRight(Location dest, Location source1, Location source2);
    void shiftUnsignedLongRight(Location dest, Location source1, Location source2);
    void andInt(Location dest, Location source1, Location source2);
    void andLong(Location dest, Location source1, Location source2);
    void orInt(Location dest, Location source1, Location source2);
    void orLong(Location dest, Location source1, Location source2);
    void xorInt(Location dest, Location source1, Location source2);
    void xorLong(Location dest, Location source1, Location source2);
    /**
     * sizes holds one length Location per dimension to create; like the allocation methods further
     * down it continues at successLabel or goes to exceptionLabel.
     */
    void multiNewArray(Location dest, ArrayType type, ConstantPoolReference reference, Location[] sizes, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);

    // Conversions: dest = (type) source.

    void convertIntToLong(Location dest, Location source);
    void convertIntToFloat(Location dest, Location source);
    void convertIntToDouble(Location dest, Location source);
    /**
     * Keeps the low 32 bits, as Java's (int) cast does: 4294967297L gives 1.
     */
    void convertLongToInt(Location dest, Location source);
    void convertLongToFloat(Location dest, Location source);
    void convertLongToDouble(Location dest, Location source);
    /**
     * Java's cast saturates and maps NaN to 0: 1e10f gives 2147483647.
     */
    void convertFloatToInt(Location dest, Location source);
    void convertFloatToLong(Location dest, Location source);
    void convertFloatToDouble(Location dest, Location source);
    void convertDoubleToInt(Location dest, Location source);
    void convertDoubleToLong(Location dest, Location source);
    void convertDoubleToFloat(Location dest, Location source);
    /**
     * The low eight bits read as signed: 200 gives -56.
     */
    void convertIntToByte(Location dest, Location source);
    /**
     * The low 16 bits read as unsigned: -1 gives 65535.
     */
    void convertIntToChar(Location dest, Location source);
    /**
     * The low 16 bits read as signed: 40000 gives -25536.
     */
    void convertIntToShort(Location dest, Location source);

    // Conditional jumps to dest. The "unless" forms jump when the test is false, NaN included.

    void ifIntEqualZeroJump(Location value, Label dest);
    /**
     * Each zero test compares one value with 0, and each comes with its opposite: equal with not
     * equal, less than with greater than or equal.
     */
    void ifIntNotEqualZeroJump(Location value, Label dest);
    void ifIntLessThanZeroJump(Location value, Label dest);
    void ifIntGreaterThanOrEqualZeroJump(Location value, Label dest);
    void ifIntGreaterThanZeroJump(Location value, Label dest);
    void ifIntLessThanOrEqualZeroJump(Location value, Label dest);
    /**
     * Two-operand tests compare v1 with v2 in that order: ifIntLessThanJump jumps when v1 < v2.
     */
    void ifIntEqualJump(Location v1, Location v2, Label dest);
    void ifIntNotEqualJump(Location v1, Location v2, Label dest);
    void ifIntLessThanJump(Location v1, Location v2, Label dest);
    void ifIntGreaterThanOrEqualJump(Location v1, Location v2, Label dest);
    void ifIntGreaterThanJump(Location v1, Location v2, Label dest);
    void ifIntLessThanOrEqualJump(Location v1, Location v2, Label dest);
    void ifIntInBoundsJump(Location v1, Location v2, Label dest);
    void ifIntNotInBoundsJump(Location v1, Location v2, Label dest);
    /**
     * The long tests mirror the int ones but have no bounds forms.
     */
    void ifLongEqualZeroJump(Location value, Label dest);
    void ifLongNotEqualZeroJump(Location value, Label dest);
    void ifLongLessThanZeroJump(Location value, Label dest);
    void ifLongGreaterThanOrEqualZeroJump(Location value, Label dest);
    void ifLongGreaterThanZeroJump(Location value, Label dest);
    void ifLongLessThanOrEqualZeroJump(Location value, Label dest);
    void ifLongEqualJump(Location v1, Location v2, Label dest);
    void ifLongNotEqualJump(Location v1, Location v2, Label dest);
    void ifLongLessThanJump(Location v1, Location v2, Label dest);
    void ifLongGreaterThanOrEqualJump(Location v1, Location v2, Label dest);
    void ifLongGreaterThanJump(Location v1, Location v2, Label dest);
    void ifLongLessThanOrEqualJump(Location v1, Location v2, Label dest);
    /**
     * With v1 NaN, ifFloatLessThanJump does not jump but unlessFloatLessThanJump does, while
     * ifFloatGreaterThanOrEqualJump does not; so an unless form is not the if form of the opposite
     * comparison.
     */
    void ifFloatEqualJump(Location v1, Location v2, Label dest);
    /**
     * There is no not-equal form; this one serves, and it also jumps on NaN, just as NaN != x is
     * true in Java.
     */
    void unlessFloatEqualJump(Location v1, Location v2, Label dest);
    void ifFloatLessThanJump(Location v1, Location v2, Label dest);
    void unlessFloatLessThanJump(Location v1, Location v2, Label dest);
    void ifFloatLessThanOrEqualJump(Location v1, Location v2, Label dest);
    void unlessFloatLessThanOrEqualJump(Location v1, Location v2, Label dest);
    void ifFloatGreaterThanJump(Location v1, Location v2, Label dest);
    void unlessFloatGreaterThanJump(Location v1, Location v2, Label dest);
    void ifFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest);
    void unlessFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest);
    /**
     * The same if/unless split as the float tests, on two-word double operands.
     */
    void ifDoubleEqualJump(Location v1, Location v2, Label dest);
    void unlessDoubleEqualJump(Location v1, Location v2, Label dest);
    void ifDoubleLessThanJump(Location v1, Location v2, Label dest);
    void unlessDoubleLessThanJump(Location v1, Location v2, Label dest);
    void ifDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest);
    void unlessDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest);
    void ifDoubleGreaterThanJump(Location v1, Location v2, Label dest);
    void unlessDoubleGreaterThanJump(Location v1, Location v2, Label dest);
    void ifDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest);
    void unlessDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest);

    // Reference tests.

    void ifRefEqualJump(Location v1, Location v2, Label dest);
    void ifRefNotEqualJump(Location v1, Location v2, Label dest);
    /**
     * type is fixed when the code is emitted; the dynamic forms below test against a class held at
     * run time in clazz.
     */
    void ifInstanceOfJump(Location value, ReferenceType type, ConstantPoolReference reference, Label dest);
    void ifNotInstanceOfJump(Location value, ReferenceType type, ConstantPoolReference reference, Label dest);
    void ifInstanceOfDynamicJump(Location object, Location clazz, Label dest);
    void ifNotInstanceOfDynamicJump(Location object, Location clazz, Label dest);
    void getArrayElementClass(Location dest, Location array);
    void ifRefEqualNullJump(Location value, Label dest);
    void ifRefNotEqualNullJump(Location value, Label dest);

    // Fields and arrays.

    void putStatic(Field field, ConstantPoolReference reference, Location value);
    /**
     * Static accesses name the field and its constant pool entry but take no object location.
     */
    void getStatic(Location dest, Field field, ConstantPoolReference reference);
    /**
     * Stores put the object first and the value last; loads put dest first and the object last.
     */
    void putField(Location object, Field field, ConstantPoolReference reference, Location value);
    void getField(Location dest, Field field, ConstantPoolReference reference, Location object);
    void arrayLength(Location dest, Location object);
    /**
     * elementType gives the element kind, since one method serves every array type; arrayStore
     * takes it in the same way.
     */
    void arrayLoad(Location dest, Location array, JavaType elementType, Location index);
    void arrayStore(Location array, JavaType elementType, Location index, Location value);

    // Allocation, calls and class initialization. Each either continues at successLabel (or falls through when fallThroughOnSuccess is set) or goes to exceptionLabel when an exception is pending.

    void newObject(Location dest, Metaclass metaclass, ConstantPoolReference reference, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);
    /**
     * count holds the length of a one-dimensional array; multiNewArray takes one length per
     * dimension instead.
     */
    void newArray(Location dest, ArrayType type, ConstantPoolReference reference, Location count, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);
    /**
     * object is the receiver, passed apart from arguments; among the calls only invokeStatic takes
     * no receiver.
     */
    void invokeVirtual(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);
    void invokeInterface(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);
    void invokeDirect(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);
    void invokeStatic(Location dest, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);
    /**
     * No dest: the outcome is only success or a pending exception.
     */
    void initializeClass(Metaclass metaclass, ConstantPoolReference reference, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess);

    // Monitors and exceptions.

    void enterMonitor(Location object);
    /**
     * Pairs with enterMonitor on the same object, as entry and exit of a Java synchronized block
     * do.
     */
    void exitMonitor(Location object);
    /**
     * Takes no Labels: like Emitter.returnAndExit it names no successor, with exception as the
     * object thrown.
     */
    void throwAndExit(Location exception);
    /**
     * Fits the exceptionLabel path of the allocation, call and initialization methods, where an
     * exception is pending.
     */
    void getPendingException(Location dest);

    // Switches.

    void tableSwitch(Location selector, int lo, Label[] targetLabels, Label defaultLabel);
    /**
     * Unlike tableSwitch, where targetLabels[i] serves selector lo + i (lo 10 with three labels
     * covers 10 to 12), this pairs targetValues[i] with targetLabels[i]; any other selector goes
     * to defaultLabel.
     */
    void lookupSwitch(Location selector, int[] targetValues, Label[] targetLabels, Label defaultLabel);
}
