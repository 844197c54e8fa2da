/*
 * Checks that a value's type is a second-part type that the expected kind covers, and deletes the
 * check once it holds.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.Type;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * VerifySecondPart - Verify that the value is a longword second part
 *
 */
public class VerifySecondPart extends UnaryVerificationOp {

    /**
     * The expected kind; the one-argument constructor sets it to UNKNOWN.
     */
    private        final      SecondPartType type;

    public VerifySecondPart(Value v) {
        super(v);
        type = SecondPartType.UNKNOWN;
    }

    public VerifySecondPart(Value v,
                            SecondPartType type) {
        super(v);
        this.type = type;
    }

    public void printAssertion(PrintWriter stream) {
        stream.print(type + " " + source);
    }

    /**
     * The check passes only if the source type is a SecondPartType and the expected kind is a
     * supertype of it. In that case the op is deleted; otherwise a VerificationException is
     * thrown.
     */
    public void verify() throws VerificationException {
        Type sourceType = source.getType();
        if (sourceType instanceof SecondPartType) {
            SecondPartType sourceSecondType = (SecondPartType)sourceType;
            if (!type.isSupertype(sourceSecondType)) {
                throw new VerificationException(this);
            }
            delete();
        } else {
            throw new VerificationException(this);
        }
    }
}
