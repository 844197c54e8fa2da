package cysaren.javaops;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.Block;
import cysaren.ssakit.Copy;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Op;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * The <b><code>ExecutionState</code></b> class represents the state
 * maintained during the conversion of a bytecode method body to SSA
 * form.
 */
abstract class ExecutionState implements Cloneable {
    /**
     * The block that append() adds ops to. jump() moves it to the jump target.
     */
    Block block;

    protected ExecutionState(Block block) {
        this.block = block;
    }

    abstract int getStackSize();

    abstract int getMaxLocals();

    /**
     * The depth of the java "stack".  Space for local variables is
     * not included in this number.
     */
    protected int sp = 0;

    int getStackDepth() {
        return sp;
    }

    /**
     * Resets the state to prepare it for reuse in processing another
     * block.
     */
    void reset(Block block) {
        sp = 0;
        this.block = block;
    }

    /**
     * Object.clone copies shallowly, so sp is kept and any arrays held by subclasses are shared
     * between the two states. Only 'block' is replaced.
     */
    public ExecutionState clone(Block block) {
        try {
            ExecutionState state = (ExecutionState)super.clone();
            state.block = block;
            return state;
        } catch (CloneNotSupportedException e) {
            throw new InternalCompilerError("can't happen");
        }
    }

    /**
     * Return the Variables corresponding to stack index 'n' (0 is the
     * top of the stack, 1 is the element below that, etc).
     *
     * @param n Zero-based distance from the top of the stack.
     *
     * @return A variable representing the value in the requested
     * slot.
     */
    final Variable index(int n) throws VerificationException {
        // Slot numbering counts up from the bottom. With sp = 3, index(0) is slot 2 and index(1)
        // is slot 1.
        return getStackVariable(sp - n - 1);
    }

    abstract Variable getStackVariable(int index)
        throws VerificationException;

    abstract Variable getLocal(int slot)
        throws VerificationException;

    public String toString() {
        return ("sp = " + sp);
    }

    /**
     * Returns the top of the stack, growing the stack by one element in
     * the process.
     *
     * @return The new top of the stack.
     */
    Variable push() throws VerificationException {
        // sp is raised before top() runs, so the returned variable is the newly added slot.
        sp++;
        return top();
    }

    /**
     * Allocates the stack slots needed for 'type' and returns the
     * first one, or null if the type takes no words.
     */
    Variable push(JavaType type) throws VerificationException {
        // Two-word types take two slots. The upper slot only gets a second-part marker, and the
        // lower slot is returned. From sp = 0, this fills slots 0 and 1 and returns slot 0.
        switch (type.vmWords()) {
        case 0:
            return null;
        case 1:
            return push();
        case 2:
            {
                Variable var = push();
                // 'var' has already taken the first slot, so this inner push() takes the second
                // slot.
                append(new SetSecondPart(push(), SecondPartType.forType(type)));
                return var;
            }
        default:
            throw new InternalCompilerError("invalid vmWord for type "
                                            + type);
        }
    }

    final void push(JavaType type, Value value)
        throws VerificationException {
        Variable var = push(type);
        // A type of zero words gets no slot, so nothing is copied.
        if (var != null) {
            copy(var, value);
        }
    }

    /**
     * Push a copy of a Value into a new slot at the top of the stack.
     */
    final void push(Value value) throws VerificationException {
        copy(push(), value);
    }

    final void pushInt(Value value) throws VerificationException {
        // The type check is appended before the copy, so it applies to the incoming value rather
        // than to the stack slot.
        append(new VerifyInt(value));
        push(value);
    }

    final void pushLong(Value value) throws VerificationException {
        append(new VerifyLong(value));
        push(value);
        pushLongPart2();
    }

    final void pushLongPart2() throws VerificationException {
        append(new SetSecondPart(push(), SecondPartType.LONG));
    }

    final void pushFloat(Value value) throws VerificationException {
        append(new VerifyFloat(value));
        push(value);
    }

    final void pushDouble(Value value) throws VerificationException {
        append(new VerifyDouble(value));
        push(value);
        pushDoublePart2();
    }

    final void pushDoublePart2() throws VerificationException {
        append(new SetSecondPart(push(), SecondPartType.DOUBLE));
    }

    final void pushRef(Value value) throws VerificationException {
        append(new VerifyRef(value));
        push(value);
    }

    /**
     * Pop off the top stack slot and return it.
     *
     * @return The exact value held at the top stack slot.
     */
    final Value pop() throws VerificationException {
        Value v = top();
        // The slot's variable is returned as is. Only sp moves back, and the slot is reused by the
        // next push.
        sp--;
        return v;
    }

    /**
     * Returns the variable for the top stack slot without popping it.
     *
     * @return The variable representing the top stack slot.
     */
    final Variable top() throws VerificationException {
        return index(0);
    }

    final Value popInt() throws VerificationException {
        Value v = pop();
        append(new VerifyInt(v));
        return v;
    }

    final Value popFloat() throws VerificationException {
        Value v = pop();
        append(new VerifyFloat(v));
        return v;
    }

    final Value popRef() throws VerificationException {
        Value v = pop();
        append(new VerifyRef(v));
        return v;
    }

    final Value popLong() throws VerificationException {
        // The second word is on top and is popped first. It is checked only as a long's second
        // part. The first word carries the value, and sp drops by 2.
        Value word2 = pop();
        Value word1 = pop();
        append(new VerifyLong(word1));

        append(new VerifySecondPart(word2, SecondPartType.LONG));
        return word1;
    }

    final Value popDouble() throws VerificationException {
        Value word2 = pop();
        Value word1 = pop();
        append(new VerifyDouble(word1));
        append(new VerifySecondPart(word2, SecondPartType.DOUBLE));
        return word1;
    }

    final Value pop(JavaType type) throws VerificationException {
        // verify that vmWords == 2 values are in fact two words.

        for (int i = type.vmWords(); i > 1; i--) {
            append(new VerifySecondPart(pop(), SecondPartType.forType(type)));
        }
        return pop();
    }

    final Value[] popArgs(Method method)
        throws VerificationException, MetaclassLoaderException {
        JavaType[] params = method.getParameterTypes();
        Value[] values = new Value[params.length];

        // The last argument is on top of the stack, so parameters are popped from last to first.
        // Each is stored at its own index.
        for (int i = params.length - 1; i >= 0; i--) {
            values[i] = pop(params[i]);
        }

        return values;
    }

    final Variable topLong() throws VerificationException {
        // Unlike popLong, this leaves sp unchanged. The long is still on the stack afterwards.
        Variable word1 = index(1);
        Variable word2 = index(0);
        append(new VerifySecondPart(word2, SecondPartType.LONG));
        return word1;
    }

    final Variable topDouble() throws VerificationException {
        Variable word1 = index(1);
        Variable word2 = index(0);
        append(new VerifySecondPart(word2, SecondPartType.DOUBLE));
        return word1;
    }

    final void append(Op op) {
        block.append(op);
    }

    final void copy(Variable dest, Value source) {
        append(new Copy(dest, source));
    }

    final void jump(Block target) {
        // The Goto is appended to the old block. Any later ops go into 'target'.
        append(new Goto(target));
        this.block = target;
    }
}
