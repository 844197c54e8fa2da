/*
 * Exits the flowgraph with a fixed list of values, whose count and types are checked against the
 * flowgraph's declared return types.
 */
package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Arrays;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Type;

/**
 * a return node
 */
public class Return extends ExitOp {

    /**
     * The array passed to the constructor is kept as is, and setSource writes into it, so a caller
     * still holding that array sees every replacement.
     */
    private Value[] values;

    public Return (Value[] values) {
	this.values = values;
    }

    public int getSourceCount () { return values.length; }
    
    public Value getSource (int n) {
	return values[n];
    }
    
    protected void setSource (int n, Value value) {
	values[n] = value;
    }

    public void verify () throws VerificationException {
        
        Type[] types = getFlowgraph().getReturnTypes();
        
        // A count mismatch is rejected first, because the per-slot loop below indexes values by
        // the length of types and could run past its end.
        if ( types.length != values.length )
            throw new VerificationException
                ("returning " + values.length + " for return types " + Arrays.asList(types));
        
        for ( int i = 0; i < types.length; i ++ ) {
            
            if ( ! types[i].isSupertype(values[i].getType()) )
                throw new VerificationException
                    (values[i].getType() + " is not compatible with " +
                     types[i] + " (type of return value " + i + ")");
        }
    }

    public void emit (Emitter emitter) throws CodeGenerationException {
        emitter.returnAndExit
            (getFlowgraph().getReturnTypes(), Value.getLocations(values));
    }

    public void printTo (PrintWriter stream) {
        stream.print("return");
        // Prints, for example, "return a, b", or just "return" when there are no values.
        for ( int j = 0; j < values.length; j ++ ) {
            if ( j > 0 ) stream.print(",");
            stream.print(" "); stream.print(values[j]);
        }
    }

}
