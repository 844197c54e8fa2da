/*
 * Moves a phi's chosen source value into the phi's destination as one statement. The constructor
 * requires the destination to have exactly one writer, and that writer must be a Phi, so a PhiCopy
 * always feeds a phi result. At code generation the move is emitted only when source and
 * destination were given different locations, the same condition that oneLocation reports.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;

/**
 * a copy from a phi source into the phi's destination, placed at the
 * end of a predecessor block of the phi.
 */
public final class PhiCopy extends StatementOp {
    private Value source;
    private Variable dest;

    public PhiCopy (Variable dest, Value source) {
        this.source = source;
        this.dest = dest;

        CompilerObject.assert_(dest.getWriterCount() == 1);
        CompilerObject.assert_(dest.getWriter(0) instanceof Phi);
    }

    public int getSourceCount() { return 1; }
    public Value getSource (int n) {
        CompilerObject.assert_(0 == n);
        return source;
    }
    protected void setSource (int n, Value value) {
        CompilerObject.assert_(0 == n);
        this.source = value;
    }

    public Variable getDestination () { return dest; }

    public boolean oneLocation () {
        
        // While the source has no location yet, the answer is false, so getLocation is only
        // compared once allocation has happened.
        if ( ! source.locationAllocated() )
            return false;

        return source.getLocation() == dest.getLocation();
    }

    public void printTo (PrintWriter stream) {

        if ( getFlowgraph().printTypes ) {
            PotentialType t = dest.getPotentialType();

            if ( t != null ) {
                stream.print(t); stream.print(" ");
            }
        }

	stream.print(dest + " := " + source + " // phi");
    }

    public void emit (Emitter emitter) throws CodeGenerationException {

        Location d = dest.getLocation();
        Location s = source.getLocation();
        
        // The locations are compared by reference, so a pair that already shares one location
        // needs no move.
        if ( d != s )
            emitter.copy(d, s);
    }

    public boolean isSideEffectFree () { return false; }
    public boolean isPure () { return true; }
    
    public void verify () {
    }
}
