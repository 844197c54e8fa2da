/*
 * Holds a two-way branch on whether a value is an instance of a reference type. As a
 * CheckEliminator it tells type-check readers of the value inside the then branch that the value
 * has that type. As a TypeCheckOp it takes the same news from enclosing tests. It then commits to
 * its then branch when the known type already satisfies its own test. Emission picks a true or
 * false jump on the Java emitter.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SingleValueIf;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class IfInstanceOf extends SingleValueIf implements TypeCheckOp,
                                                           CheckEliminator {
    public IfInstanceOf(Value value,
                        ReferenceType type,
                        ConstantPoolReference reference,
                        Node thenNode,
                        Node elseNode) {
        super(value, thenNode, elseNode);
        this.type = type;
        this.reference = reference;
    }

    public ReferenceType getType() {
        return type;
    }

    private final ReferenceType type;

    private final ConstantPoolReference reference;

    // Tell the type-check ops on the value inside the "then" branch
    // that the value is known to have 'type' there.
    public void propagateCheckElimination() {
        Vector thens = null;

        // Only readers whose node lies in the then branch and that are TypeCheckOps qualify, since
        // only there is the test known to have passed.
        for (int i = 0, n = value.getReaderCount(); i < n; i++) {
            Reader reader = value.getReader(i);
            Node node = reader.getNode();
            if (thenBranchContains(node) && reader instanceof TypeCheckOp) {
                if (thens == null)
                    thens = new Vector();
                thens.add(reader);
            }
        }

        // Readers are gathered first and notified afterward, so the loop over reader indices
        // finishes before any notified op acts.
        if (thens != null) {
            for (int i = 0, n = thens.size(); i < n; i++) {
                ((TypeCheckOp)thens.get(i)).valueHasType(value, type);
            }
        }
    }

    public void valueHasType(Value input, ReferenceType inputType) {
        // Callers must pass the very value this op tests.
        CompilerObject.assert_(input == value);

        // Check whether some instanceof test with a more specific
        // type has already succeeded.

        if (inputType.isSubtype(type)) {
            // For example, if an outer test proved the value is an A, and A isSubtype this op's
            // type B, then this test must succeed, so its then branch is taken unconditionally.
            selectThenBranch();
        }
    }

    protected void printCondition(PrintWriter stream) {
        stream.print(value + " instanceof " + type);
    }

    public void emitTrueJump(Emitter emitter,
                             Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifInstanceOfJump(value.getLocation(), type,
                                                  reference,
                                                  dest.getLabel(emitter));
    }

    public void emitFalseJump(Emitter emitter,
                              Node dest) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).ifNotInstanceOfJump(value.getLocation(), type,
                                                     reference,
                                                     dest.getLabel(emitter));
    }

    public void verify() throws VerificationException {
        // A value whose static type can never be compatible with the tested type is rejected, and
        // the message names both types.
        if (!value.getType().isCompatible(type)) {
            throw new VerificationException(this,
                                            value.getType()
                                            + " incompatible with " + type);
        }
    }
}
