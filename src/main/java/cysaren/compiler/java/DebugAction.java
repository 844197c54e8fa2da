package cysaren.compiler.java;

/**
 * What a DebugEmitter does with each trace line: print it, or emit code that prints it or stops
 * there. The DebugEmitter binds the action to the emitter it wraps, so code the action emits
 * through getEmitter() is not traced itself.
 */
public abstract class DebugAction {

    private JavaOpEmitter emitter;

    public void bind(JavaOpEmitter emitter) {
	this.emitter = emitter;
    }

    protected JavaOpEmitter getEmitter() {
	return emitter;
    }

    public abstract void emit(String message);
}
