package cysaren.ssakit;

import cysaren.compiler.CompilerObject;

/**
 * A phi node keeping its sources in an array indexed by predecessor.
 */
public final class SimplePhi extends Phi {

    public SimplePhi (Variable dest, int predCount) {
	super(dest, predCount);
        // Sized to the predecessor count at creation. Later predecessor removals leave unused
        // slots at the end of the array.
        sources = new Value[predCount];
    }
    
    public Value getSource (int n) {
        CompilerObject.assert_(n < getSourceCount());
	return sources[n];
    }
    
    protected void setSource (int n, Value value) {
	sources[n] = value;
    }
    
    /**
     * Remove the source for predecessor predIndex, shifting the
     * following sources down.
     */
    void removeSource (int predIndex) {
        // This phi stops being a reader of the removed source before it leaves the array.
        Value source = sources[predIndex];
        CompilerObject.assert_(source != null);
        source.removeReader(this);
        
        int max = getSourceCount();
        
        for ( int i = predIndex; i < max; i ++ )
            sources[i] = sources[i + 1];
        
        sources[max] = null;
    }

    /**
     * Trims the array to the current source count, then returns the internal array itself.
     */
    Value[] getSources () {
        // the source array may be longer than the phi's source count
        int count = getSourceCount();
        if ( sources.length > count ) {
            Value[] values = new Value[count];
            for ( int i = 0; i < count; i ++ ) values[i] = sources[i];
            sources = values;
        }            
        return sources;
    }
    
    public void checkConsistency () throws InconsistentFlowgraph {
	super.checkConsistency();
        // Slots past the current source count must be null.
        for ( int i = getSourceCount(); i < sources.length; i ++ ) {
            if ( sources[i] != null )
                throw new InconsistentFlowgraph
                    ("implicitly lost phi source " + i + " in " + this);
        }
    }

    private Value[] sources;
}
