/*
 * Converts a handle into a pointer ahead of ops that read through it. The static insert and
 * findPointer methods rewrite an op's first source to a pointer variable. They use a
 * caller-supplied table so that one DereferenceHandle per handle is shared by every op that uses
 * the same table. The op itself only emits a JavaOpEmitter call, and it refuses verification and
 * type computation.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Op;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.SimpleSSAVariable;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * The <b><code>DereferenceHandle</code></b> class is used by the Java
 * front end to turn a handle into a pointer before an op that reads
 * through it.
 */

public class DereferenceHandle extends UnaryOp {
    public DereferenceHandle(Variable dest, Value object) {
        super(dest, object);
    }

    /**
     * Always rewrites source 0 of op. With retain, op must implement UsesHandles, and it keeps the
     * handle as an extra source that it also reads. One external reference is then dropped from
     * the pointer.
     */
    public static void insert(Hashtable handleTable, Op op, int index,
                              boolean retain) {
        SSAVariable handle = (SSAVariable)op.getSource(0);
        SSAVariable pointer = findPointer(handle, handleTable, op);
        op.replaceSource(0, pointer);
        if (retain) {
            ((UsesHandles)op).setHandle(handle);
            handle.addReader(op);
        }
        pointer.removeExternalReference();
    }

    /**
     * On the first request for a handle, this creates a pointer variable of the handle's type,
     * named with "_pointer" appended, so a handle named "h" gives "h_pointer". It also places the
     * DereferenceHandle before the requesting op. Later requests reuse the table entry and add an
     * external reference to it.
     */
    public static SSAVariable findPointer(SSAVariable handle,
                                          Hashtable handleTable,
                                          Op op) {
        Object entry = handleTable.get(handle);
        if (entry == null) {
            SSAVariable pointer =
                new SimpleSSAVariable(handle.getName() + "_pointer",
                                      handle.getType());
            handleTable.put(handle, pointer);
            op.insertBefore(new DereferenceHandle(pointer, handle));
            return pointer;
        } else {
            SSAVariable pointer = (SSAVariable) entry;
            pointer.addExternalReference();
            return pointer;
        }
    }

    /**
     * A dereference only reads the handle, so both side-effect-free and pure are reported true.
     */
    public boolean isSideEffectFree() {
        return true;
    }

    public boolean isPure() {
        return true;
    }

    /**
     * The cast limits this op to Java emitters; any other Emitter fails with ClassCastException.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).
            dereferenceHandle(dest.getLocation(), source.getLocation());
    }

    /**
     * Reaching verification with this op present is treated as a compiler bug.
     */
    public void verify() throws VerificationException {
        throw new InternalCompilerError("dereferenceHandle operation found"
                                        + " during verification");
    }

    protected PotentialType computeType() {
        throw new InternalCompilerError("type computation not "
                                        + "supported for handles");
    }

    public void printExpression(PrintWriter stream) {
        stream.print("unhand(" + source + ")");
    }
}
