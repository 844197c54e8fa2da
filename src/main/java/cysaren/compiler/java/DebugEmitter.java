/*
 * Wraps another JavaOpEmitter and forwards each operation to it unchanged, writing a one-line text
 * trace of most operations to a DebugAction on the way. The constructor binds the action to the
 * wrapped emitter, not to this wrapper, so the action sees the real target. entry records the
 * method name. That name then appears in the closing lines of returnAndExit and throwAndExit, so
 * the trace brackets each method body with an opening '(' and a closing ')'. Most operations log
 * before delegating, so a failing operation still leaves its trace line, while entry and label log
 * only after the delegate returns. Label creation, comments, messages, breakpoints, loop marks,
 * end and the cycle-counter calls pass through with no trace line.
 */
package cysaren.compiler.java;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.metajava.ArrayType;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;

/* This is for debugging JavaOpEmitters.  The policy is that
 * all calls are simply passed through to an underlying emitter,
 * and a trace is logged along the way.
 * The logging is performed by calling the emit method on the
 * indicated action.
 */

public class DebugEmitter implements JavaOpEmitter {
    /**
     * The emitter that does the real work; every call is forwarded to it, and return values such
     * as new labels come straight from it.
     */
    private final JavaOpEmitter emitter;
    /**
     * Receives each trace line through emit; it is bound to the wrapped emitter once, in the
     * constructor.
     */
    private final DebugAction action;
    /**
     * Name passed to the most recent entry call. It stays null until entry runs, so an exit traced
     * before any entry prints 'null' as the name; each new entry overwrites it, so only the latest
     * name is kept.
     */
    private String name;

    /**
     * bind is handed the wrapped emitter rather than this wrapper. A null action fails here with a
     * NullPointerException on the bind call, while a null emitter is stored and passed to bind as
     * it is.
     */
    public DebugEmitter(JavaOpEmitter emitter, DebugAction action) {
	super();
	this.emitter = emitter;
	this.action = action;
	action.bind(emitter);
    }

    /**
     * Stores the name before delegating so later exit lines can use it, then logs only after the
     * wrapped emitter has accepted the entry. The leading '(' pairs with the ')' written by
     * returnAndExit or throwAndExit, and the parameter locations are not logged.
     */
    public void entry(String name, Location[] parameters) {
	this.name = name;
	emitter.entry(name, parameters);
	action.emit("(Entry into " + name);
    }

    /**
     * Forwarded with no trace line, so the end of emission is not marked in the log; exit lines
     * come only from returnAndExit and throwAndExit.
     */
    public void end() {
	emitter.end();
    }
    
    /**
     * comment, printMessage, breakpoint and markLoopEntry pass straight through without a trace
     * line, so the log shows nothing for them even when the wrapped emitter acts on them.
     */
    public void comment (String string) {
        emitter.comment(string);
    }

    public void printMessage(String message) {
	emitter.printMessage(message);
    }

    public void breakpoint(String message) {
         emitter.breakpoint(message);
    }

    public void markLoopEntry(){
	 emitter.markLoopEntry();
    }
 
    /**
     * Labels are made by the wrapped emitter, so the Label objects later passed back into label,
     * jump and the conditional jumps are the delegate's own; the wrapper neither tracks nor
     * renames them.
     */
    public Label newLabel() {
	return emitter.newLabel();
    }

    public Label newLabel(String name) {
	return emitter.newLabel(name);
    }

    /**
     * Logged after the label is placed, as '-> ' followed by the label's toString, so a label line
     * appears only once the delegate has accepted it.
     */
    public void label(Label label) {
 	emitter.label(label);
	action.emit("-> " + label);

    }

    /**
     * Builds one line listing each return location in order, writes the closing exit line, and
     * only then delegates. With return locations a and b the first line is 'returnAndExit, retval
     * a, retval b'; with none it is just 'returnAndExit'. The types array is not logged, and a
     * null returnValues throws a NullPointerException at the length check before anything is
     * logged or forwarded.
     */
    public void returnAndExit(Type[] types, Location[] returnValues) {
	String returnStuff = "returnAndExit";
	for(int i = 0; i < returnValues.length; i++) {
	    returnStuff += ", retval " + returnValues[i];
	}
	action.emit(returnStuff);
	// The ')' prefix closes the bracket opened by entry's '(' line, using the name stored there.
	action.emit(")Exit from " + name);
	emitter.returnAndExit(types, returnValues);
    }

    /**
     * Parameters take the destination first, but the trace reads source then destination, as 'copy
     * of s to d'. The same reversal holds for the arithmetic, logic and conversion operations
     * below.
     */
    public void copy(Location dest,
		     Location source) {
	action.emit("copy of " +
		    source + " to " + dest);
	emitter.copy(dest, source);
    }

    public void jump(Label dest) {
	action.emit("jump to " +
		    dest);
	emitter.jump(dest);
    }

    public void loadNullConstant(Location dest) {
	action.emit("loadNullConstant to "
		    + dest);
	emitter.loadNullConstant(dest);
    }

    /**
     * Only the operation name is logged here; neither the destination nor the integer value
     * appears, unlike the long, float and double variants that follow.
     */
    public void loadIntConstant(Location dest,
				int value) {
	action.emit("loadIntConstant");
	emitter.loadIntConstant(dest, value);
    }

    /**
     * The value is rendered by Java's long-to-string conversion, so loading 42 into d logs
     * 'loadLongConstant of 42 to d'.
     */
    public void loadLongConstant(Location dest,
				 long value) {
	action.emit("loadLongConstant of " +
		    value + " to " +
		    dest);
	emitter.loadLongConstant(dest, value);
    }

    /**
     * Floats print through Java string conversion, so 1.5f shows as '1.5' and special values as
     * 'NaN' or 'Infinity'.
     */
    public void loadFloatConstant(Location dest,
				  float value) {
	action.emit("loadFloatConstant of " +
		    value + " to " +
		    dest);
	emitter.loadFloatConstant(dest, value);
    }

    public void loadDoubleConstant(Location dest,
			   double value) {
	action.emit("loadDoubleConstant of " +
		    value + " to " +
		    dest);
	emitter.loadDoubleConstant(dest, value);
    }

    /**
     * The string value and its constant-pool reference are forwarded but not logged; only the
     * destination appears.
     */
    public void loadStringConstant(Location dest,
			   String value,
			   ConstantPoolReference reference) {
	action.emit("loadStringConstant to " +
		    dest);
	emitter.loadStringConstant(dest, value, reference);
    }

    /**
     * Here the first parameter, pointer, is the destination and handle the source; the trace names
     * the handle first, as 'dereferenceHandle of h to p'.
     */
    public void dereferenceHandle(Location pointer,
				  Location handle) {
	action.emit("dereferenceHandle of " +
		    handle + " to " +
		    pointer);
	emitter.dereferenceHandle(pointer, handle);
    }

    /**
     * Two-operand operations share one shape: log 'op of source1 and source2' plus the
     * destination, then forward the three locations in dest, source1, source2 order. The
     * connecting words vary between ', result to', ' result to', ', to' and ' to', so code that
     * reads the log cannot rely on one fixed phrase.
     */
    public void addInt(Location dest,
			Location source1, Location source2) {
	action.emit("addInt of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.addInt(dest, source1, source2);
    }

    public void addLong(Location dest,
		       Location source1, Location source2) {
	action.emit("addLong of " +
		    source1 + " and " +
		    source2 + " to " + dest);
	emitter.addLong(dest, source1, source2);
    }

    public void addFloat(Location dest,
			 Location source1, Location source2) {
	action.emit("addFloat of " +
		    source1 + " and " +
		    source2 + " to " +
		    dest);
	emitter.addFloat(dest, source1, source2);
    }

    public void addDouble(Location dest,
			   Location source1, Location source2) {
	action.emit("addDouble of " +
		    source1 + " and " +
		    source2 + " result to " + dest);
	emitter.addDouble(dest, source1, source2);
    }

    /**
     * source1 and source2 keep their positions in both the trace and the forwarded call, so
     * operations whose result depends on operand order see the operands as the caller gave them.
     */
    public void subInt(Location dest,
		     Location source1, Location source2) {
	action.emit("subInt of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.subInt(dest, source1, source2);
    }

    public void subLong(Location dest,
		       Location source1, Location source2) { 
	action.emit("subLong of " +
		    source1 + " and " +
		    source2 + " to " + dest);
	emitter.subLong(dest, source1, source2);
    }

    public void subFloat(Location dest,
			 Location source1, Location source2) {
	action.emit("subFloat of " +
		    source1 + " and " +
		    source2 + ", to " +
		    dest);
	emitter.subFloat(dest, source1, source2);
    }

    public void subDouble(Location dest,
			  Location source1, Location source2) {
	action.emit("subDouble of " + 
		    source1 + " and " +
		    source2 + " result to " +
		    dest);
	emitter.subDouble(dest, source1, source2);
    }

    public void mulInt(Location dest,
		     Location source1, Location source2) { 
	action.emit("mulInt of " +
		    source1 + " and " +
		    source2 + " to " + dest);
	emitter.mulInt(dest, source1, source2);
    }

    public void mulLong(Location dest,
		       Location source1, Location source2) {
	action.emit("mulLong of " +
		    source1 + " and " +
		    source2 + " result to " + dest);
	emitter.mulLong(dest, source1, source2);
    }

    public void mulFloat(Location dest,
			 Location source1, Location source2) {
	action.emit("mulFloat of " +
		    source1 + " and " +
		    source2 + ", to " + dest);
	emitter.mulFloat(dest, source1, source2);
    }

    public void mulDouble(Location dest,
			  Location source1, Location source2) { 
	action.emit("mulDouble of " +
		    source1 + " and " +
		    source2 + " result to " + dest);
	emitter.mulDouble(dest, source1, source2);
    }

    public void divInt(Location dest,
		     Location source1, Location source2) {
	action.emit("divInt of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.divInt(dest, source1, source2);
    }

    public void divLong(Location dest,
			Location source1, Location source2) {
	action.emit("divLong of " +
		    source1 + " and " +
		    source2 + " result to " + dest);
	emitter.divLong(dest, source1, source2);
    }

    public void divFloat(Location dest,
			 Location source1, Location source2) {
	action.emit("divFloat of " +
		    source1 + " and " +
		    source2 + ", to " + dest);
	emitter.divFloat(dest, source1, source2);
    }

    public void divDouble(Location dest,
			  Location source1, Location source2) {
	action.emit("divDouble of " +
		    source1 + " and " +
		    source2 + " result to " +
		    dest);
	emitter.divDouble(dest, source1, source2);
    }

    public void remInt(Location dest,
		     Location source1, Location source2) {
	action.emit("remInt of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.remInt(dest, source1, source2);
    }

    public void remLong(Location dest,
			Location source1, Location source2) {
	action.emit("remLong of " +
		    source1 + " and " +
		    source2 + " result to " + dest);
	emitter.remLong(dest, source1, source2);
    }

    public void remFloat(Location dest,
			 Location source1, Location source2) {
	action.emit("remFloat of " +
		    source1 + " and " +
		    source2 + ", to " +
		    dest);
	emitter.remFloat(dest, source1, source2);
    }

    public void remDouble(Location dest,
			  Location source1, Location source2) {
	action.emit("remDouble of " +
		    source1 + " and " +
		    source2 + ", to " +
		    dest);
	emitter.remDouble(dest, source1, source2);
    }

    /**
     * One-operand operations log 'op of source to dest' and forward the destination first,
     * matching copy.
     */
    public void negInt(Location dest,
		       Location source) {
	action.emit("negInt of " +
		    source + " to " +
		    dest);
	emitter.negInt(dest, source);
    }

    public void negLong(Location dest,
			Location source) {
	action.emit("negLong of " +
		    source + " to " +
		    dest);
	emitter.negLong(dest, source);
    }

    public void negFloat(Location dest,
			 Location source) {
	action.emit("negFloat of " +
		    source + " to " +
		    dest);
	emitter.negFloat(dest, source);
    }

    public void negDouble(Location dest,
			  Location source) {
	action.emit("negDouble of " +
		    source + " to " +
		    dest);
	emitter.negDouble(dest, source);
    }

    public void complementBoolean(Location dest,
				  Location source) {
	action.emit("complementBoolean of " +
		    source + " to " +
		    dest);
	emitter.complementBoolean(dest, source);
    }

    /**
     * Forwarded separately from complementBoolean; the wrapper does not choose between the two and
     * only records which one the caller used.
     */
    public void complementCanonicalBoolean(Location dest,
				 Location source) {
	action.emit("complementCanonicalBoolean of " +
		    source + " to " +
		    dest);
	emitter.complementCanonicalBoolean(dest, source);
    }

    /**
     * Shifts follow the two-operand pattern; the wrapper does not inspect either operand and logs
     * both as given.
     */
    public void shiftIntLeft(Location dest,
			     Location source1, Location source2) {
	action.emit("shiftIntLeft of " +
		    source1 + " and " +
		    source2 + " to " +
		    dest);
	emitter.shiftIntLeft(dest, source1, source2);
    }

    public void shiftLongLeft(Location dest,
			      Location source1, Location source2) {
	action.emit("shiftLongLeft of " +
		    source1 + " and " +
		    source2 + ", to " + dest);
	emitter.shiftLongLeft(dest, source1, source2);
    }

    public void shiftIntRight(Location dest,
			      Location source1, Location source2){
	action.emit("shiftIntRight of " +
		    source1 + " and " +
		    source2 + " to " +
		    dest);
	emitter.shiftIntRight(dest, source1, source2);
    }

    public void shiftLongRight(Location dest,
			       Location source1, Location source2) {
	action.emit("shiftLongRight of " +
		    source1 + " and " +
		    source2 + ", to " +
		    dest);
	emitter.shiftLongRight(dest, source1, source2);
    }

    public void shiftUnsignedIntRight(Location dest,
			      Location source1, Location source2) {
	action.emit("shiftUnsignedIntRight of " + 
		    source1 + " and " +
		    source2 + ", to " + dest);
	emitter.shiftUnsignedIntRight(dest, source1, source2);
    }

    public void shiftUnsignedLongRight(Location dest,
			      Location source1, Location source2) {
	action.emit("shiftUnsignedLongRight of " + 
		    source1 + " and " +
		    source2 + ", to " + dest);
	emitter.shiftUnsignedLongRight(dest, source1, source2);
    }

    /**
     * The bitwise and, or and xor forwards here cover int and long, and like the arithmetic ones
     * they log both sources and the destination.
     */
    public void andInt(Location dest,
		       Location source1, Location source2) {
	action.emit("andInt of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.andInt(dest, source1, source2);
    }

    public void andLong(Location dest,
			Location source1, Location source2) {
	action.emit("andLong of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.andLong(dest, source1, source2);
    }

    public void orInt(Location dest,
		      Location source1, Location source2) {
	action.emit("orInt of " +
		    source1 + " and " +
		    source2 + " to " +
		    dest);
	emitter.orInt(dest, source1, source2);
    }

    public void orLong(Location dest,
			Location source1, Location source2) {
	action.emit("orLong of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.orLong(dest, source1, source2);
    }

    public void xorInt(Location dest,
			Location source1, Location source2) {
	action.emit("xorInt of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.xorInt(dest, source1, source2);
    }

    public void xorLong(Location dest,
			Location source1, Location source2) {
	action.emit("xorLong of " +
		    source1 + " and " +
		    source2 + ", result to " +
		    dest);
	emitter.xorLong(dest, source1, source2);
    }


    /**
     * Each conversion is a one-operand forward whose trace carries the conversion's name, with the
     * source and destination locations printed through their toString.
     */
    public void convertIntToLong(Location dest,
				  Location source) {
	action.emit("convertIntToLong of " +
		    source + " to " + dest);
	emitter.convertIntToLong(dest, source);
    }

    public void convertIntToFloat(Location dest,
				  Location source) {
	action.emit("convertIntToFloat of " +
		    source + " to " + dest);
	emitter.convertIntToFloat(dest, source);
    }


    public void convertIntToDouble(Location dest,
				   Location source) {
	action.emit("convertIntToDouble of " +
		    source + " to " + dest);
	emitter.convertIntToDouble(dest, source);
    }


    public void convertLongToInt(Location dest,
				  Location source) {
	action.emit("convertLongToInt of " +
		    source + " to " + dest);
	emitter.convertLongToInt(dest, source);
    }

    public void convertLongToFloat(Location dest,
				  Location source) {
	action.emit("convertLongToFloat of " +
		    source + " to " + dest);
	emitter.convertLongToFloat(dest, source);
    }

    public void convertLongToDouble(Location dest,
				  Location source) {
	action.emit("convertLongToDouble of " +
		    source + " to " + dest);
	emitter.convertLongToDouble(dest, source);
    }

    public void convertFloatToInt(Location dest,
				  Location source) {
	action.emit("convertFloatToInt of " +
		    source + " to " + dest);
	emitter.convertFloatToInt(dest, source);
    }

    public void convertFloatToLong(Location dest,
				  Location source) {
	action.emit("convertFloatToLong of " +
		    source + " to " + dest);
	emitter.convertFloatToLong(dest, source);
    }

    public void convertFloatToDouble(Location dest,
				  Location source) {
	action.emit("convertFloatToDouble of " +
		    source + " to " + dest);
	emitter.convertFloatToDouble(dest, source);
    }

    public void convertDoubleToInt(Location dest,
				  Location source) {
	action.emit("convertDoubleToInt of " +
		    source + " to " + dest);
	emitter.convertDoubleToInt(dest, source);
    }


    public void convertDoubleToLong(Location dest,
				  Location source) {
	action.emit("convertDoubleToLong of " +
		    source + " to " + dest);
	emitter.convertDoubleToLong(dest, source);
    }

    public void convertDoubleToFloat(Location dest,
				  Location source) {
	action.emit("convertDoubleToFloat of " +
		    source + " to " + dest);
	emitter.convertDoubleToFloat(dest, source);
    }

    /**
     * Conversions from int to byte, char or short are traced the same way as the conversions
     * above; the wrapper passes the locations through without inspecting them.
     */
    public void convertIntToByte(Location dest,
				  Location source) {
	action.emit("convertIntToByte of " +
		    source + " to " + dest);
	emitter.convertIntToByte(dest, source);
    }

    public void convertIntToChar(Location dest,
				  Location source) {
	action.emit("convertIntToChar of " +
		    source + " to " + dest);
	emitter.convertIntToChar(dest, source);
    }

    public void convertIntToShort (Location dest,
				  Location source) {
	action.emit("convertIntToShort of " +
		    source + " to " + dest);
	emitter.convertIntToShort(dest, source);
    }


    /**
     * Zero-comparison jumps take one value and a target label and log 'op of value to label'. The
     * wrapper does not evaluate the condition, so the trace records that a conditional jump was
     * emitted, not whether it is taken.
     */
    public void ifIntEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifIntEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifIntEqualZeroJump(value, dest);
    }

    public void ifIntNotEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifIntNotEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifIntNotEqualZeroJump(value, dest);
    }

    public void ifIntLessThanZeroJump(Location value,
				       Label dest) {
	action.emit("ifIntLessThanZeroJump of " +
		    value + " to " + dest);
	emitter.ifIntLessThanZeroJump(value, dest);
    }

    public void ifIntGreaterThanOrEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifIntGreaterThanOrEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifIntGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifIntGreaterThanZeroJump(Location value,
					  Label dest) {
	action.emit("ifIntGreaterThanZeroJump of " +
		    value + " to " + dest);
	emitter.ifIntGreaterThanZeroJump(value, dest);
    }

    /**
     * This variant and the two-operand int jumps below word the target as ', ifso to' rather than
     * ' to'.
     */
    public void ifIntLessThanOrEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifIntLessThanOrEqualZeroJump of " +
		    value + ", ifso to " + dest);
	emitter.ifIntLessThanOrEqualZeroJump(value, dest);
    }


    public void ifIntEqualJump(Location v1, Location v2,
				Label dest) {
	action.emit("ifIntEqualJump of " +
		    v1 + " and " + v2 + ", ifso to " + dest);
	emitter.ifIntEqualJump(v1, v2, dest);
    }

    public void ifIntNotEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifIntNotEqualJump of " +
		    v1 + " and " + v2 + ", ifso to " + dest);
	emitter.ifIntNotEqualJump(v1, v2, dest);
    }

    public void ifIntLessThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifIntLessThanJump of " +
		    v1 + " and " + v2 + ", ifso to " + dest);
	emitter.ifIntLessThanJump(v1, v2, dest);
    }

    public void ifIntGreaterThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifIntGreaterThanOrEqualJump of " +
		    v1 + " and " + v2 + ", ifso to " + dest);
	emitter.ifIntGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifIntGreaterThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifIntGreaterThanJump of " +
		    v1 + " and " + v2 + ", ifso to " + dest);
	emitter.ifIntGreaterThanJump(v1, v2, dest);
    }

    public void ifIntLessThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifIntLessThanOrEqualJump of " +
		    v1 + " and " + v2 + ", ifso to " + dest);
	emitter.ifIntLessThanOrEqualJump(v1, v2, dest);
    }

    /**
     * Only the operation name is logged; neither operand nor the target label appears, unlike
     * ifIntNotInBoundsJump right after.
     */
    public void ifIntInBoundsJump(Location v1, Location v2, Label dest) {
	action.emit("ifIntInBoundsJump");
	emitter.ifIntInBoundsJump(v1, v2, dest);
    }

    public void ifIntNotInBoundsJump(Location v1, Location v2, Label dest) {
	 action.emit("ifIntNotInBoundsJump of " +
		    v1 + " and " + v2 + " ifso to " + dest);
	emitter.ifIntNotInBoundsJump(v1, v2, dest);
    }

    /**
     * The long jumps mirror the int ones operation for operation, all using the plain ' to'
     * wording before the label.
     */
    public void ifLongEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifLongEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifLongEqualZeroJump(value, dest);
    }

    public void ifLongNotEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifLongNotEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifLongNotEqualZeroJump(value, dest);
    }

    public void ifLongLessThanZeroJump(Location value,
				       Label dest) {
	action.emit("ifLongLessThanZeroJump of " +
		    value + " to " + dest);
	emitter.ifLongLessThanZeroJump(value, dest);
    }

    public void ifLongGreaterThanOrEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifLongGreaterThanOrEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifLongGreaterThanOrEqualZeroJump(value, dest);
    }

    public void ifLongGreaterThanZeroJump(Location value,
					  Label dest) {
	action.emit("ifLongGreaterThanZeroJump of " +
		    value + " to " + dest);
	emitter.ifLongGreaterThanZeroJump(value, dest);
    }

    public void ifLongLessThanOrEqualZeroJump(Location value,
				    Label dest) {
	action.emit("ifLongLessThanOrEqualZeroJump of " +
		    value + " to " + dest);
	emitter.ifLongLessThanOrEqualZeroJump(value, dest);
    }


    public void ifLongEqualJump(Location v1, Location v2,
				Label dest) {
	action.emit("ifLongEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifLongEqualJump(v1, v2, dest);
    }

    public void ifLongNotEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifLongNotEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifLongNotEqualJump(v1, v2, dest);
    }

    public void ifLongLessThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifLongLessThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifLongLessThanJump(v1, v2, dest);
    }

    public void ifLongGreaterThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifLongGreaterThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifLongGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifLongGreaterThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifLongGreaterThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifLongGreaterThanJump(v1, v2, dest);
    }

    public void ifLongLessThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifLongLessThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifLongLessThanOrEqualJump(v1, v2, dest);
    }

     /**
      * Float comparisons come in if and unless pairs. Each is forwarded to the method of the same
      * name, so the wrapper never turns one form into the other.
      */
     public void ifFloatEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifFloatEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifFloatEqualJump(v1, v2, dest);
    }

    public void unlessFloatEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessFloatEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.unlessFloatEqualJump(v1, v2, dest);
    }

    public void ifFloatLessThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifFloatLessThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifFloatLessThanJump(v1, v2, dest);
    }

    public void unlessFloatLessThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessFloatLessThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.unlessFloatLessThanJump(v1, v2, dest);
    }

    public void ifFloatLessThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifFloatLessThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatLessThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessFloatLessThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.unlessFloatLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifFloatGreaterThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifFloatGreaterThanJump(v1, v2, dest);
    }

    /**
     * From here the float greater-than methods, and the float greater-than-or-equal pair below,
     * log only the target label, not the operands.
     */
    public void unlessFloatGreaterThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessFloatGreaterThanJump to " + dest);
	emitter.unlessFloatGreaterThanJump(v1, v2, dest);
    }

    public void ifFloatGreaterThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifFloatGreaterThanOrEqualJump to " + dest);
	emitter.ifFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessFloatGreaterThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessFloatGreaterThanOrEqualJump to " + dest);
	emitter.unlessFloatGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifDoubleEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifDoubleEqualJump(v1, v2, dest);
    }

    /**
     * unlessDoubleEqualJump, unlessDoubleLessThanJump and ifDoubleLessThanOrEqualJump likewise log
     * only the target label; the remaining double jumps include both operands.
     */
    public void unlessDoubleEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessDoubleEqualJump to " + dest);
	emitter.unlessDoubleEqualJump(v1, v2, dest);
    }

    public void ifDoubleLessThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifDoubleLessThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifDoubleLessThanJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessDoubleLessThanJump to " + dest);
	emitter.unlessDoubleLessThanJump(v1, v2, dest);
    }

    public void ifDoubleLessThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifDoubleLessThanOrEqualJump to " + dest);
	emitter.ifDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleLessThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessDoubleLessThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.unlessDoubleLessThanOrEqualJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifDoubleGreaterThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifDoubleGreaterThanJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessDoubleGreaterThanJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.unlessDoubleGreaterThanJump(v1, v2, dest);
    }

    public void ifDoubleGreaterThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("ifDoubleGreaterThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }

    public void unlessDoubleGreaterThanOrEqualJump(Location v1, Location v2,
				    Label dest) {
	action.emit("unlessDoubleGreaterThanOrEqualJump of " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.unlessDoubleGreaterThanOrEqualJump(v1, v2, dest);
    }


    /**
     * Of the two reference equality jumps only this one logs its operands; ifRefNotEqualJump below
     * logs the bare operation name.
     */
    public void ifRefEqualJump(Location v1, Location v2,
	   Label dest) {
	action.emit("ifRefEqualJump of locations " +
		    v1 + " and " + v2 + " to " + dest);
	emitter.ifRefEqualJump(v1, v2, dest);
    }

    public void ifRefNotEqualJump(Location v1, Location v2,
		       Label dest) {
	action.emit("ifRefNotEqualJump");
	emitter.ifRefNotEqualJump(v1, v2, dest);
    }

    /**
     * The type and its constant-pool reference are forwarded but left out of the trace, which
     * shows only the value's location and the target.
     */
    public void ifInstanceOfJump(Location value,
			  ReferenceType type,
			  ConstantPoolReference reference,
			  Label dest) {
	action.emit("ifInstanceOfJump, value location is " +
		    value + " target is " + dest);
	emitter.ifInstanceOfJump(value, type, reference, dest);
    }

    public void ifNotInstanceOfJump(Location value,
			     ReferenceType type,
			     ConstantPoolReference reference,
			     Label dest) {
	action.emit("ifNotInstanceOfJump, value location is " +
		    value + " target is " + dest);
	emitter.ifNotInstanceOfJump(value, type, reference,dest);
    }

    /**
     * The dynamic forms take the class as a location rather than a ReferenceType, and both the
     * object and class locations are logged.
     */
    public void ifInstanceOfDynamicJump(Location object,
				 Location clazz,
				 Label dest) {
	action.emit("ifInstanceOfDynamicJump, object location is " +
		    object + ", class is " + clazz + " target is " + dest);
	emitter.ifInstanceOfDynamicJump(object, clazz, dest);
    }

    public void ifNotInstanceOfDynamicJump(Location object,
				 Location clazz,
				 Label dest) {
	action.emit("ifNotInstanceOfDynamicJump, object location is " +
		    object + ", class is " + clazz + " target is " + dest);
	emitter.ifNotInstanceOfDynamicJump(object, clazz, dest);
    }

    /**
     * Parameters are dest then array, but the trace names the array first.
     */
    public void getArrayElementClass(Location dest, Location array) {
	action.emit("getArrayElementClass, array location is " +
		    array + " dest is " + dest);
	emitter.getArrayElementClass(dest,array);
    }

    /**
     * The field is logged through its toString; the constant-pool reference is forwarded but not
     * logged.
     */
    public void putStatic(Field field,
			  ConstantPoolReference reference,
                          Location value) {
	action.emit("putStatic " + field + " = " + value);
	emitter.putStatic(field, reference, value);
    }

    /**
     * Written in assignment form, 'dest = getStatic field', as getPendingException's line is too.
     */
    public void getStatic(Location dest,
                          Field field,
			  ConstantPoolReference reference) {
	action.emit(dest + " = getStatic " + field);
	emitter.getStatic(dest, field, reference);
    }

    public void ifRefEqualNullJump (Location value, Label dest) {
	action.emit("ifRefEqualNullJump of " + value + " to " + dest);
	emitter.ifRefEqualNullJump(value, dest);
    }

    public void ifRefNotEqualNullJump (Location value, Label dest) {
	action.emit("ifRefNotEqualNullJump of " + value + " to " + dest);
	emitter.ifRefNotEqualNullJump(value, dest);
    }

    /**
     * The field offset is looked up while the trace line is built, before anything is logged or
     * forwarded. If the lookup fails, getFieldOffset throws CodeGenerationException, and neither
     * the trace line nor the delegate's putField happens.
     */
    public void putField(Location object, Field field,
	      ConstantPoolReference reference, Location value) {
	action.emit("putField of " + value +
		    " to object " + object +
		    " at offset " + getFieldOffset(field));
	emitter.putField(object, field, reference, value);
    }


    /**
     * Besides the offset, the trace reports dest.getAllocSize(), so a null dest fails here with a
     * NullPointerException before delegation. An offset lookup failure aborts the call the same
     * way as in putField.
     */
    public void getField(Location dest,
			  Field field,
			  ConstantPoolReference reference,
			  Location object) {
	action.emit("getField of " + object +
		    ", to " + dest +
		    " at offset " + getFieldOffset(field) +
		    " of size " + dest.getAllocSize());
	emitter.getField(dest, field, reference, object);
    }

    public void arrayLength(Location dest,
                     Location object) {
	action.emit("arrayLength of " + object + " to " + dest);
	emitter.arrayLength(dest, object);
    }

    /**
     * The element type is logged through its toString along with the array, index and destination
     * locations.
     */
    public void arrayLoad(Location dest,
			  Location array, JavaType elementType,
			  Location index) {
	action.emit("arrayLoad, array at " + array + " index at " + index +
		    " dest to " + dest + " type is " + elementType);
	emitter.arrayLoad(dest, array, elementType, index);
    }

    public void arrayStore(Location array, JavaType elementType,
			   Location index, Location value){
	action.emit("arrayStore, array at " + array + " index at " + index +
		    " value at " + value + " type is " + elementType);
	emitter.arrayStore(array, elementType, index, value);
    }

    /**
     * Each allocation or call that can fail takes a success label, an exception label and
     * fallThroughOnSuccess. metaclass.getName() is called while the line is built, so a null
     * metaclass throws before the delegate sees the call.
     */
    public void newObject(Location dest, Metaclass metaclass,
		   ConstantPoolReference reference, Label successLabel,
		   Label exceptionLabel, boolean fallThroughOnSuccess){
	// The parentheses around the conditional are needed because string + binds tighter than ?:. If
	// fallThroughOnSuccess is true the line ends ' continue iff successful' and successLabel is
	// omitted; if false it ends ' if success: ' plus that label.
	action.emit("newObject of " + metaclass.getName() + 
		    " to " + dest +
		    ", if failure: " + exceptionLabel +
		    (fallThroughOnSuccess ? " continue iff successful" :
		     " if success: " + successLabel));
	emitter.newObject(dest, metaclass, reference, 
			  successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Only the count location and destination are logged; the array type, labels and
     * fallThroughOnSuccess are forwarded without appearing in the trace.
     */
    public void newArray(Location dest, ArrayType type,
		  ConstantPoolReference reference, Location count,
		  Label successLabel, Label exceptionLabel, 
		  boolean fallThroughOnSuccess) {
	action.emit("newArray count in " + count +
		    " result to " + dest);
	emitter.newArray (dest, type, reference, count, successLabel, 
			  exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * The sizes array is forwarded but not logged, so the trace does not show how many size
     * locations were passed.
     */
    public void multiNewArray(Location dest, ArrayType type,
			      ConstantPoolReference reference, 
			      Location[] sizes,
			      Label successLabel, Label exceptionLabel, 
			      boolean fallThroughOnSuccess) {
	action.emit("multiNewArray result to " + dest);
	emitter.multiNewArray(dest, type, reference, sizes, 
			      successLabel, exceptionLabel, fallThroughOnSuccess);
    }

    /**
     * Builds the line step by step: for method m on object o with arguments x and y into d it
     * reads 'invokeVirtual of m, object at o, to d, with arguments: x y'. A null arguments array
     * throws at the length check, before logging or forwarding, and the success, exception and
     * fall-through settings are not logged.
     */
    public void invokeVirtual(Location dest, Location object,
	      Method method,
	      ConstantPoolReference reference,
	      Location[] arguments, Label successLabel,
	      Label exceptionLabel, boolean fallThroughOnSuccess) {
	String logString;
	logString = "invokeVirtual of " + method.getName() +
		    ", object at " + object +
		    ", to " + dest;
	// Checking the length first keeps a trailing ', with arguments:' off the line for a call with
	// no arguments.
	if (arguments.length > 0) {
	    logString += ", with arguments:";
	    for(int i = 0; i < arguments.length; i++) {
		logString += " " + arguments[i];
	    }
	}

	action.emit(logString);
	emitter.invokeVirtual(dest, object, method, reference, 
			      arguments, successLabel, exceptionLabel,
			      fallThroughOnSuccess);
    }

    /**
     * Unlike the virtual, direct and static forms, this logs only the method name and destination.
     * The object and arguments are forwarded without being traced, so a null arguments array
     * reaches the delegate rather than failing here.
     */
    public void invokeInterface(Location dest, Location object,
	      Method method,
	      ConstantPoolReference reference,
	      Location[] arguments, Label successLabel,
	      Label exceptionLabel, boolean fallThroughOnSuccess) {
	action.emit("invokeInterface of " + method.getName() +
		    ", result to " + dest);
	emitter.invokeInterface(dest, object, method, reference, 
			      arguments, successLabel, exceptionLabel,
			      fallThroughOnSuccess);
    }

    /**
     * Same construction as invokeVirtual, worded ', result to' before the destination.
     */
    public void invokeDirect(Location dest, Location object, 
	      Method method,
	      ConstantPoolReference reference,
	      Location[] arguments, Label successLabel,
	      Label exceptionLabel, boolean fallThroughOnSuccess) {
	String logString;
	logString = "invokeDirect of " + method.getName() +
		    ", object at " + object +
		    ", result to " +  dest;
	if (arguments.length > 0) {
	    logString += ", with arguments:";
	    for(int i = 0; i < arguments.length; i++) {
		logString += " " + arguments[i];
	    }
	}
	
	action.emit(logString);
	emitter.invokeDirect(dest, object, method, reference, 
			     arguments, successLabel, exceptionLabel,
			     fallThroughOnSuccess);
    }

    /**
     * No object location is passed, so the line names only the method, the destination and any
     * arguments.
     */
    public void invokeStatic(Location dest, Method method,
	      ConstantPoolReference reference,
	      Location[] arguments, Label successLabel, 
	      Label exceptionLabel, boolean fallThroughOnSuccess) {
	String logString;
	logString = "invokeStatic of " + method.getName() +
		    ", result to " + dest;
	if (arguments.length > 0) {
	    logString += ", with arguments:";
	    for(int i = 0; i < arguments.length; i++) {
		logString += " " + arguments[i];
	    }
	}

	action.emit(logString);
	emitter.invokeStatic(dest, method, reference, 
			     arguments, successLabel, exceptionLabel, 
			     fallThroughOnSuccess);
    }

    /**
     * The metaclass is logged through its own toString, not getName as in newObject, so a null
     * metaclass prints as 'null' instead of throwing.
     */
    public void initializeClass (Metaclass metaclass, 
				 ConstantPoolReference reference, 
				 Label successLabel, 
				 Label exceptionLabel, 
				 boolean fallThroughOnSuccess) {
	action.emit("initializeClass " + metaclass);
	emitter.initializeClass(metaclass, reference, successLabel,
				exceptionLabel, fallThroughOnSuccess);
    }
 
    /**
     * Monitor entry and exit each get one line, so their order in the log matches the order in
     * which they were emitted.
     */
    public void enterMonitor(Location object) {
	action.emit("enterMonitor of " + object);
	emitter.enterMonitor(object);
    }

    public void exitMonitor(Location object) {
	action.emit("exitMonitor of " + object);
	emitter.exitMonitor(object);
    }

    /**
     * Closes the method's bracket in the trace with ')' like returnAndExit, naming the method
     * stored by entry and the exception's location.
     */
    public void throwAndExit(Location exception) {
	action.emit(")throwAndExit from " + name +
		    " of exception at " + exception);
	emitter.throwAndExit(exception);
    }

    public void getPendingException(Location dest) {
	action.emit(dest + " = getPendingException()");
	emitter.getPendingException(dest);
    }

    /**
     * The exception metaclass is logged through its toString, together with the destination
     * location.
     */
    public void loadKnownException(Location dest,
				   Metaclass exceptionType) {
	action.emit("loadKnownException of " + exceptionType + " to " + dest);
	emitter.loadKnownException(dest, exceptionType);
    }


    /**
     * The low bound lo and the target and default labels are forwarded but not logged; the trace
     * records only the selector.
     */
    public void tableSwitch(Location selector, int lo, 
			    Label[] targetLabels, Label defaultLabel) {
	action.emit("tableSwitch of " + selector);
	emitter.tableSwitch(selector, lo, targetLabels, defaultLabel);
    }
   
    /**
     * Logs just 'lookupswitch', in lower case unlike tableSwitch's name, with no selector or
     * targets; targetValues and targetLabels reach the delegate unchanged.
     */
    public void lookupSwitch(Location selector, int[] targetValues,
			     Label[] targetLabels, Label defaultLabel) {
	action.emit("lookupswitch");
	emitter.lookupSwitch(selector, targetValues, 
			     targetLabels, defaultLabel);
    }

    /**
     * Declared final so subclasses cannot override it; the answer always comes from the wrapped
     * emitter.
     */
    public final boolean isCountingCycles() {
        return emitter.isCountingCycles();
    }

    /**
     * Cycle-counter calls are forwarded without a trace line, so the log shows neither the counter
     * index nor the report.
     */
    public void startCycleCounter(int index) {
        emitter.startCycleCounter(index);
    }

    public void reportCycleCounter() {
        emitter.reportCycleCounter();
    }

    /**
     * Turns a MetaclassLoaderException from getInstanceOffset into CodeGenerationException, which
     * the callers may throw without any throws clause since none of them declare one. The message
     * embeds the caught exception's toString, and no cause is passed to the new exception's
     * constructor.
     */
    private int getFieldOffset(Field field) {
	try {
	    return field.getInstanceOffset();
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException("getInstanceOffset failed: " +
					      e);
	}
    }
    
}
