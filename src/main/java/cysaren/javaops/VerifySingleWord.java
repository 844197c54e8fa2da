/*
 * Checks that a value takes up exactly one VM word, and deletes the check once it holds.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.compiler.UnionType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * VerifySingleWord - Verify that the value occupies a single VM word
 *
 */
public class VerifySingleWord extends UnaryVerificationOp {

    public
    VerifySingleWord(Value v) {
        super(v);
    }

    public void printAssertion(PrintWriter stream) {
        stream.print("single_word ");
        stream.print(source);
    }

    public void verify() throws VerificationException {
        Type type = source.getType();
        // For a union type, only component 0 is tested. A union whose first component is
        // single-word passes whatever its other components are.
        if (type instanceof UnionType) {
            type = ((UnionType)type).getComponent(0);
        }
        // Only a JavaType whose vmWords is 1 passes. The error message names the tested type and
        // the source.
        if ((type instanceof JavaType) && (((JavaType)type).vmWords() == 1)) {
            delete();
        } else {
            throw new VerificationException(this, type + " " + source + " is not a single word");
        }
    }
}
