/*
 * Wraps another JavaOpEmitter and forwards every call to it unchanged, adding calls to the wrapped
 * emitter's own cycle counters around each operation. Each operation method first starts the
 * counter of its kind and then delegates, so the counter's start comes ahead of the operation's
 * own code. Each exit reports the running counter before delegating. Whether any counter call is
 * made is fixed once, in the constructor, by asking the wrapped emitter. Labels, comments, entry,
 * end and similar calls forward without touching a counter.
 */
package cysaren.machinecode;

import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/**
 * Passes every call on to another emitter and, when that emitter counts cycles, counts the cycles
 * spent in each kind of operation: before an operation it starts the counter of its kind, and
 * before the method is left it reports the counter then running.
 */
public class CycleCountingEmitter implements JavaOpEmitter {
    /**
     * Counter ids, one for each kind of operation. OTHER also serves the method timer and INVOKES
     * the code after a call (as BridgeAlpha restarts them).
     */
    public static final int OTHER = 0;
    /**
     * Counts copies between locations, every constant load (null, int, long, float, double and
     * string) and handle dereferences.
     */
    public static final int MOVES = 1;
    /**
     * Counts the int, long, float and double add, sub, mul, div, rem and neg, the bitwise and, or
     * and xor, all shifts, both boolean complements and every numeric conversion, including the
     * narrowing ones to byte, char and short.
     */
    public static final int ARITHMETIC = 2;
    /**
     * Counts plain jumps, the int, long, float, double and reference comparisons, the null tests,
     * the bounds tests and both switch forms; instance-of tests are counted elsewhere.
     */
    public static final int BRANCHES = 3;
    /**
     * Counts the virtual, interface, direct and static invokes; this class starts no other counter
     * around a call.
     */
    public static final int INVOKES = 4;
    /**
     * Counts gets and puts of both static and instance fields.
     */
    public static final int FIELDS = 5;
    /**
     * Counts array length, element load and store, the element-class lookup and both one- and
     * multi-dimensional allocation.
     */
    public static final int ARRAYS = 6;
    /**
     * Counts instance-of tests, object allocation, class initialization, monitor enter and exit,
     * and the exception operations: throwing, reading the pending exception and loading a known
     * exception.
     */
    public static final int OBJECTS = 7;
    /**
     * The number of counters an emitter needs for the ids above.
     */
    public static final int COUNTER_COUNT = 8;

    /**
     * Every call ends up here; this wrapper keeps no state of its own beyond the counting flag.
     */
    private final JavaOpEmitter emitter;
    /**
     * Read once in the constructor; start() and report() consult this copy, not the wrapped
     * emitter, for every later decision.
     */
    private final boolean counting;

    /**
     * The wrapped emitter must already know whether it counts when it is wrapped, since its answer
     * is taken here and not asked again by start() or report(). A null emitter fails here with a
     * NullPointerException.
     */
    public CycleCountingEmitter(JavaOpEmitter emitter) {
	this.emitter = emitter;
	this.counting = emitter.isCountingCycles();
    }

    /**
     * When counting is off this emits nothing. The output is then exactly what the wrapped emitter
     * alone would produce, so wrapping costs no code.
     */
    private void start(int counter) {
	// The id passed is always one of MOVES to OBJECTS; this class never starts OTHER itself.
	if (counting)
	    emitter.startCycleCounter(counter);
    }

    /**
     * Like start(), a no-op unless counting; it names no counter, so the wrapped emitter must
     * track which one is running.
     */
    private void report() {
	if (counting)
	    emitter.reportCycleCounter();
    }

    /**
     * No counter is started at entry, so the first counted operation in the method starts the
     * first counter.
     */
    public void entry(String name, Location[] parameters) {
	// The parameter locations pass through unchanged.
	emitter.entry(name, parameters);
    }

    /**
     * No report is made here; each returnAndExit and throwAndExit has already reported before its
     * exit code.
     */
    public void end() {
	emitter.end();
    }

    /**
     * Comments start no counter.
     */
    public void comment(String string) {
	emitter.comment(string);
    }

    /**
     * printMessage and breakpoint forward without starting a counter of their own, even though the
     * wrapped emitter may emit code for them.
     */
    public void printMessage(String message) {
	emitter.printMessage(message);
    }

    public void breakpoint(String message) {
	emitter.breakpoint(message);
    }

    /**
     * Marking a loop entry starts no counter.
     */
    public void markLoopEntry() {
	emitter.markLoopEntry();
    }

    /**
     * Labels are created by the wrapped emitter, so they can be passed straight back into its jump
     * and branch methods.
     */
    public Label newLabel() {
	return emitter.newLabel();
    }

    public Label newLabel(String name) {
	return emitter.newLabel(name);
    }

    /**
     * Placing a label starts no counter and reports none.
     */
    public void label(Label label) {
	emitter.label(label);
    }

    /**
     * The report is emitted ahead of the return sequence, so it runs while the method is still
     * active. No counter is started, so the return's own instructions are not charged to any kind.
     */
    public void returnAndExit(Type[] types, Location[] returnValues) {
	// Must precede the delegate call: anything emitted after returnAndExit follows the exit and
	// would never run on this path.
	report();
	emitter.returnAndExit(types, returnValues);
    }

    /**
     * start comes first so the counter is already running when the copy's own instructions
     * execute; swapping the two lines would charge this copy to the previous operation's kind.
     */
    public void copy(Location dest, Location source) {
	start(MOVES);
	emitter.copy(dest, source);
    }

    public void jump(Label dest) {
	start(BRANCHES);
	emitter.jump(dest);
    }

    /**
     * Constant loads of every type count as moves. For example, loadIntConstant followed by
     * loadDoubleConstant starts MOVES (id 1) twice in a row.
     */
    public void loadNullConstant(Location dest) {
	start(MOVES);
	emitter.loadNullConstant(dest);
    }

    public void loadIntConstant(Location dest, int value) {
	start(MOVES);
	emitter.loadIntConstant(dest, value);
    }

    public void loadLongConstant(Location dest, long value) {
	start(MOVES);
	emitter.loadLongConstant(dest, value);
    }

    public void loadFloatConstant(Location dest, float value) {
	start(MOVES);
	emitter.loadFloatConstant(dest, value);
    }

    public void loadDoubleConstant(Location dest, double value) {
	start(MOVES);
	emitter.loadDoubleConstant(dest, value);
    }

    /**
     * String constants count as moves too, though they carry a constant-pool reference.
     */
    public void loadStringConstant(Location dest, String value, ConstantPoolReference reference) {
	start(MOVES);
	emitter.loadStringConstant(dest, value, reference);
    }

    /**
     * Following a handle to its pointer is counted as a move, not as a field or object access.
     */
    public void dereferenceHandle(Location pointer, Location handle) {
	start(MOVES);
	emitter.dereferenceHandle(pointer, handle);
    }

    /**
     * Every arithmetic operation starts ARITHMETIC (id 2), whatever its width. For example, addInt
     * then divDouble both go to counter 2, so that counter sums their cycles.
     */
    public void addInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.addInt(dest, source1, source2);
    }

    public void addLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.addLong(dest, source1, source2);
    }

    public void addFloat(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.addFloat(dest, source1, source2);
    }

    public void addDouble(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.addDouble(dest, source1, source2);
    }

    public void subInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.subInt(dest, source1, source2);
    }

    public void subLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.subLong(dest, source1, source2);
    }

    public void subFloat(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.subFloat(dest, source1, source2);
    }

    public void subDouble(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.subDouble(dest, source1, source2);
    }

    public void mulInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.mulInt(dest, source1, source2);
    }

    public void mulLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.mulLong(dest, source1, source2);
    }

    public void mulFloat(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.mulFloat(dest, source1, source2);
    }

    public void mulDouble(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.mulDouble(dest, source1, source2);
    }

    /**
     * Division and remainder are counted like the cheaper operations. Any difference in cost shows
     * only in the cycle total of counter 2, not in a counter of its own.
     */
    public void divInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.divInt(dest, source1, source2);
    }

    public void divLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.divLong(dest, source1, source2);
    }

    public void divFloat(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.divFloat(dest, source1, source2);
    }

    public void divDouble(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.divDouble(dest, source1, source2);
    }

    public void remInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.remInt(dest, source1, source2);
    }

    public void remLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.remLong(dest, source1, source2);
    }

    public void remFloat(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.remFloat(dest, source1, source2);
    }

    public void remDouble(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.remDouble(dest, source1, source2);
    }

    public void negInt(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.negInt(dest, source);
    }

    public void negLong(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.negLong(dest, source);
    }

    public void negFloat(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.negFloat(dest, source);
    }

    public void negDouble(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.negDouble(dest, source);
    }

    /**
     * Both boolean complements count as arithmetic.
     */
    public void complementBoolean(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.complementBoolean(dest, source);
    }

    public void complementCanonicalBoolean(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.complementCanonicalBoolean(dest, source);
    }

    /**
     * Shifts of every direction and width start ARITHMETIC, as do the and, or and xor operations
     * below.
     */
    public void shiftIntLeft(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.shiftIntLeft(dest, source1, source2);
    }

    public void shiftLongLeft(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.shiftLongLeft(dest, source1, source2);
    }

    public void shiftIntRight(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.shiftIntRight(dest, source1, source2);
    }

    public void shiftLongRight(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.shiftLongRight(dest, source1, source2);
    }

    public void shiftUnsignedIntRight(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.shiftUnsignedIntRight(dest, source1, source2);
    }

    public void shiftUnsignedLongRight(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.shiftUnsignedLongRight(dest, source1, source2);
    }

    public void andInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.andInt(dest, source1, source2);
    }

    public void andLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.andLong(dest, source1, source2);
    }

    public void orInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.orInt(dest, source1, source2);
    }

    public void orLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.orLong(dest, source1, source2);
    }

    public void xorInt(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.xorInt(dest, source1, source2);
    }

    public void xorLong(Location dest, Location source1, Location source2) {
	start(ARITHMETIC);
	emitter.xorLong(dest, source1, source2);
    }

    /**
     * Conversions between int, long, float and double, and the narrowing to byte, char and short
     * further down, all go to ARITHMETIC.
     */
    public void convertIntToLong(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertIntToLong(dest, source);
    }

    public void convertIntToFloat(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertIntToFloat(dest, source);
    }

    public void convertIntToDouble(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertIntToDouble(dest, source);
    }

    public void convertLongToInt(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertLongToInt(dest, source);
    }

    public void convertLongToFloat(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertLongToFloat(dest, source);
    }

    public void convertLongToDouble(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertLongToDouble(dest, source);
    }

    public void convertFloatToInt(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertFloatToInt(dest, source);
    }

    public void convertFloatToLong(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertFloatToLong(dest, source);
    }

    public void convertFloatToDouble(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertFloatToDouble(dest, source);
    }

    public void convertDoubleToInt(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertDoubleToInt(dest, source);
    }

    public void convertDoubleToLong(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertDoubleToLong(dest, source);
    }

    public void convertDoubleToFloat(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertDoubleToFloat(dest, source);
    }

    public void convertIntToByte(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertIntToByte(dest, source);
    }

    public void convertIntToChar(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertIntToChar(dest, source);
    }

    public void convertIntToShort(Location dest, Location source) {
	start(ARITHMETIC);
	emitter.convertIntToShort(dest, source);
    }

    /**
     * Comparisons with zero start BRANCHES, the same counter as the two-operand comparisons.
     */
    public void ifIntEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifIntEqualZeroJump(value, dest);
    }

    public void ifIntNotEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifIntNotEqualZeroJump(value, dest);
    }

    public void ifIntLessThanZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifIntLessThanZeroJump(value, dest);
    }

    public void ifIntGreaterThanOrEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifIntGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifIntGreaterThanZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifIntGreaterThanZeroJump(value, dest);
    }

    public void ifIntLessThanOrEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifIntLessThanOrEqualZeroJump(value, dest);
    }

    /**
     * The label is forwarded unchanged; the counter is started before the comparison, so it runs
     * whether or not the jump is taken.
     */
    public void ifIntEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntEqualJump(v1, v2, dest);
    }

    public void ifIntNotEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntNotEqualJump(v1, v2, dest);
    }

    public void ifIntLessThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntLessThanJump(v1, v2, dest);
    }

    public void ifIntGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifIntGreaterThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntGreaterThanJump(v1, v2, dest);
    }

    public void ifIntLessThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntLessThanOrEqualJump(v1, v2, dest);
    }

    /**
     * The two bounds tests count as branches, the same as every other comparison.
     */
    public void ifIntInBoundsJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntInBoundsJump(v1, v2, dest);
    }

    public void ifIntNotInBoundsJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifIntNotInBoundsJump(v1, v2, dest);
    }

    public void ifLongEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifLongEqualZeroJump(value, dest);
    }

    public void ifLongNotEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifLongNotEqualZeroJump(value, dest);
    }

    public void ifLongLessThanZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifLongLessThanZeroJump(value, dest);
    }

    public void ifLongGreaterThanOrEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifLongGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifLongGreaterThanZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifLongGreaterThanZeroJump(value, dest);
    }

    public void ifLongLessThanOrEqualZeroJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifLongLessThanOrEqualZeroJump(value, dest);
    }

    public void ifLongEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifLongEqualJump(v1, v2, dest);
    }

    public void ifLongNotEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifLongNotEqualJump(v1, v2, dest);
    }

    public void ifLongLessThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifLongLessThanJump(v1, v2, dest);
    }

    public void ifLongGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifLongGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifLongGreaterThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifLongGreaterThanJump(v1, v2, dest);
    }

    public void ifLongLessThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifLongLessThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Float comparisons and their unless counterparts all start BRANCHES; the pairs differ only in
     * which method of the wrapped emitter is called.
     */
    public void ifFloatEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifFloatEqualJump(v1, v2, dest);
    }

    public void unlessFloatEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessFloatEqualJump(v1, v2, dest);
    }

    public void ifFloatLessThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifFloatLessThanJump(v1, v2, dest);
    }

    public void unlessFloatLessThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessFloatLessThanJump(v1, v2, dest);
    }

    public void ifFloatLessThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatLessThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifFloatGreaterThanJump(v1, v2, dest);
    }

    public void unlessFloatGreaterThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessFloatGreaterThanJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Double comparisons follow the same pattern as the float ones above.
     */
    public void ifDoubleEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifDoubleEqualJump(v1, v2, dest);
    }

    public void unlessDoubleEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessDoubleEqualJump(v1, v2, dest);
    }

    public void ifDoubleLessThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifDoubleLessThanJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessDoubleLessThanJump(v1, v2, dest);
    }

    public void ifDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifDoubleGreaterThanJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessDoubleGreaterThanJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanOrEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.unlessDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Reference equality tests are counted as branches.
     */
    public void ifRefEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifRefEqualJump(v1, v2, dest);
    }

    public void ifRefNotEqualJump(Location v1, Location v2, Label dest) {
	start(BRANCHES);
	emitter.ifRefNotEqualJump(v1, v2, dest);
    }

    /**
     * The four instance-of tests start OBJECTS, not BRANCHES, even though they end in a
     * conditional jump; their cycles are added to those of allocation and monitors.
     */
    public void ifInstanceOfJump(Location value, ReferenceType type, ConstantPoolReference reference, Label dest) {
	start(OBJECTS);
	emitter.ifInstanceOfJump(value, type, reference, dest);
    }

    public void ifNotInstanceOfJump(Location value, ReferenceType type, ConstantPoolReference reference, Label dest) {
	start(OBJECTS);
	emitter.ifNotInstanceOfJump(value, type, reference, dest);
    }

    /**
     * The dynamic forms take the class from a location instead of a resolved type, but are counted
     * the same way.
     */
    public void ifInstanceOfDynamicJump(Location object, Location clazz, Label dest) {
	start(OBJECTS);
	emitter.ifInstanceOfDynamicJump(object, clazz, dest);
    }

    public void ifNotInstanceOfDynamicJump(Location object, Location clazz, Label dest) {
	start(OBJECTS);
	emitter.ifNotInstanceOfDynamicJump(object, clazz, dest);
    }

    /**
     * Reading an array's element class counts under ARRAYS.
     */
    public void getArrayElementClass(Location dest, Location array) {
	start(ARRAYS);
	emitter.getArrayElementClass(dest, array);
    }

    /**
     * Static and instance field accesses share FIELDS (id 5).
     */
    public void putStatic(Field field, ConstantPoolReference reference, Location value) {
	start(FIELDS);
	emitter.putStatic(field, reference, value);
    }

    public void getStatic(Location dest, Field field, ConstantPoolReference reference) {
	start(FIELDS);
	emitter.getStatic(dest, field, reference);
    }

    /**
     * Null tests are counted as branches, unlike the instance-of tests above.
     */
    public void ifRefEqualNullJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifRefEqualNullJump(value, dest);
    }

    public void ifRefNotEqualNullJump(Location value, Label dest) {
	start(BRANCHES);
	emitter.ifRefNotEqualNullJump(value, dest);
    }

    /**
     * The field, its constant-pool reference and the object location are passed through unchanged.
     */
    public void putField(Location object, Field field, ConstantPoolReference reference, Location value) {
	start(FIELDS);
	emitter.putField(object, field, reference, value);
    }

    public void getField(Location dest, Field field, ConstantPoolReference reference, Location object) {
	start(FIELDS);
	emitter.getField(dest, field, reference, object);
    }

    /**
     * The array methods all start ARRAYS (id 6).
     */
    public void arrayLength(Location dest, Location object) {
	start(ARRAYS);
	emitter.arrayLength(dest, object);
    }

    public void arrayLoad(Location dest, Location array, JavaType elementType, Location index) {
	start(ARRAYS);
	emitter.arrayLoad(dest, array, elementType, index);
    }

    public void arrayStore(Location array, JavaType elementType, Location index, Location value) {
	start(ARRAYS);
	emitter.arrayStore(array, elementType, index, value);
    }

    /**
     * Object allocation starts OBJECTS, while array allocation below starts ARRAYS. The success
     * and exception labels and the fall-through flag are forwarded untouched, so this wrapper adds
     * nothing on either outcome path.
     */
    public void newObject(Location dest, Metaclass metaclass, ConstantPoolReference reference, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(OBJECTS);
	emitter.newObject(dest, metaclass, reference, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void newArray(Location dest, ArrayType type, ConstantPoolReference reference, Location count, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(ARRAYS);
	emitter.newArray(dest, type, reference, count, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * The sizes array is passed as given, one location per dimension.
     */
    public void multiNewArray(Location dest, ArrayType type, ConstantPoolReference reference, Location[] sizes, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(ARRAYS);
	emitter.multiNewArray(dest, type, reference, sizes, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Each of the four invoke kinds starts INVOKES before the call's code, so argument set-up and
     * the call itself fall under id 4.
     */
    public void invokeVirtual(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(INVOKES);
	emitter.invokeVirtual(dest, object, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeInterface(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(INVOKES);
	emitter.invokeInterface(dest, object, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeDirect(Location dest, Location object, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(INVOKES);
	emitter.invokeDirect(dest, object, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    public void invokeStatic(Location dest, Method method, ConstantPoolReference reference, Location[] arguments, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(INVOKES);
	emitter.invokeStatic(dest, method, reference, arguments, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Class initialization is counted with objects.
     */
    public void initializeClass(Metaclass metaclass, ConstantPoolReference reference, Label successLabel, Label exceptionLabel, boolean fallThroughOnSuccess) {
	start(OBJECTS);
	emitter.initializeClass(metaclass, reference, successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Monitor enter and exit both start OBJECTS.
     */
    public void enterMonitor(Location object) {
	start(OBJECTS);
	emitter.enterMonitor(object);
    }

    public void exitMonitor(Location object) {
	start(OBJECTS);
	emitter.exitMonitor(object);
    }

    /**
     * OBJECTS is started and then reported at once, so the report comes ahead of the throw's exit
     * code, which follows it and leaves the method.
     */
    public void throwAndExit(Location exception) {
	// The start here changes which counter report() closes: the span between the previous start
	// and this throw is closed and OBJECTS becomes the running counter.
	start(OBJECTS);
	report();
	emitter.throwAndExit(exception);
    }

    /**
     * Reading the pending exception and loading a known exception both count under OBJECTS.
     */
    public void getPendingException(Location dest) {
	start(OBJECTS);
	emitter.getPendingException(dest);
    }

    public void loadKnownException(Location dest, Metaclass exceptionType) {
	start(OBJECTS);
	emitter.loadKnownException(dest, exceptionType);
    }

    /**
     * Both switch forms start BRANCHES; the target and default labels are forwarded as given.
     */
    public void tableSwitch(Location selector, int lo, Label[] targetLabels, Label defaultLabel) {
	start(BRANCHES);
	emitter.tableSwitch(selector, lo, targetLabels, defaultLabel);
    }

    public void lookupSwitch(Location selector, int[] targetValues, Label[] targetLabels, Label defaultLabel) {
	start(BRANCHES);
	emitter.lookupSwitch(selector, targetValues, targetLabels, defaultLabel);
    }

    /**
     * Asks the wrapped emitter on every call rather than returning the cached flag. Being final, a
     * subclass cannot change the answer that other code sees.
     */
    public final boolean isCountingCycles() {
	return emitter.isCountingCycles();
    }

    /**
     * Unlike start(), this skips the counting check and passes any id straight through, so a
     * caller can start counters this class never starts itself, such as OTHER. The wrapped emitter
     * decides what happens when it is not counting.
     */
    public void startCycleCounter(int index) {
	emitter.startCycleCounter(index);
    }

    /**
     * Passes straight through, like startCycleCounter, without consulting the cached flag.
     */
    public void reportCycleCounter() {
	emitter.reportCycleCounter();
    }
}
