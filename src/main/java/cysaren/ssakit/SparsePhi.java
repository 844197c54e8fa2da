package cysaren.ssakit;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;

/**
 * A phi node for many predecessors, keeping its sources as an ordered
 * list of index ranges sharing one source.  It replaces itself with a
 * SimplePhi when too many ranges are needed.
 */
public final class SparsePhi extends Phi {

    public SparsePhi (Variable dest, int predCount) {
	super(dest, predCount);
        this.predCount = predCount;
        // Number of new ranges allowed before conversion: predCount / 8, capped at 5, at least 1.
        // For example, 20 predecessors give 2 and 64 give 5.
        sourceLimit = Math.max(1, Math.min(predCount / CONVERSION_RATIO, 5));
    }

    /**
     * Read once when the class loads. A non-numeric property value makes class initialization
     * throw.
     */
    public static final int THRESHOLD =
        Integer.parseInt(System.getProperty("redshift.sparsePhiThreshold",
                                            "20"));

    public static final int CONVERSION_RATIO = 8;

    private int predCount;

    /**
     * a count of the number of sources left, converted to
     * a simple phi when this limit is exhausted
     */
    private int sourceLimit;

    /**
     * Ranges are sorted by lo and do not overlap. An index in no range has a null source.
     */
    private Range sources;
    
    
    private static class Range {
        int lo, hi;
        Value source;
        Range next;
        
        Range (int index, Value source, Range next) {
            this(index, index, source, next);
        }
        
        Range (int lo, int hi, Value source, Range next) {
            this.lo = lo;
            this.hi = hi;
            this.source = source;
            this.next = next;
        }
    }

    /**
     * Linear recursive search, kept short because sourceLimit bounds the number of ranges.
     */
    private Range findRange (int index, Range range) {
        if ( range == null ) return null;
        if ( range.lo <= index && index <= range.hi ) return range;
        return findRange(index, range.next);
    }
    
    public Value getSource (int index) {
        Range range = findRange(index, sources);
        return range == null ? null : range.source;
    }
    
    protected void setSource (int index, Value value) {

        // the maximum number of sources needed is the
        // number of preds we have at this point, not the max.

        CompilerObject.assert_(index < getSourceCount());
        
        // find the source which contains index
        
        Range range = findRange(index, sources);

        if ( range != null ) {
            
            // Setting the same value changes nothing.
            if ( range.source != value ) {
                if ( range.hi == range.lo ) {

                    // one element range... just change
                    // the source of the range

                    range.source = value;
                }

                else if ( range.lo == index ) {
                    // trim the range
                    range.lo++;
                    addSource(index, value);
                }
                
                else if ( range.hi == index ) {
                    range.hi--;
                    addSource(index, value);
                } else {
                    // split the range around index
                    sourceLimit--;
                    // Splitting [2,9] at 5 gives [2,4] and [6,9], and addSource adds [5,5]. That
                    // costs two ranges: one is charged here and one in addSource.
                    range.next = new Range(index + 1, range.hi,
                                           range.source, range.next);
                    range.hi = index - 1;
                    addSource(index, value);
                }
            }
            
            return;
        }
        
        // The index lies in no range, so try extending a neighbour holding the same value before
        // adding a range.
        Range decrRange = findRange(index - 1, sources);
        
        if ( decrRange != null && decrRange.source == value ) {
            
            // merge this value into the previous range.            
            decrRange.hi ++;

            // see if the next range fits in the one range.

            Range next = decrRange.next;

            // The extended range now touches the next range, which holds the same value. The two
            // merge, freeing one range.
            if ( next != null && next.lo - 1 == index &&
                 next.source == value ) {

                // the range is subsumed by this one
                decrRange.hi = next.hi;
                decrRange.next = next.next;

                sourceLimit ++;
            }
            
            return;
        }
        
        Range incrRange = findRange(index + 1, sources);

        if ( incrRange != null && incrRange.source == value ) {

            // merge this value into the next range.
            incrRange.lo--;

            return;
        }

        addSource(index, value);
    }
    
    private void addSource (int index, Value source) {
        // Out of ranges. Every covered index and the new one are copied into a SimplePhi that
        // replaces this phi. substitute points to it afterwards.
        if ( sourceLimit <= 0 ) {
            
            // replace this phi with a simple phi.
            
            SimplePhi phi = new SimplePhi(dest, predCount);
            
            // copy all the source references out of the
            // existing ranges
            
            for ( Range range = sources; range != null; range = range.next ) {
                for ( int i = range.lo; i <= range.hi; i ++ )
                    phi.setSource(i, range.source);
            }
            
            // now apply the required index to the range

            phi.setSource(index, source);
            
            replace(phi);
            substitute = phi;
            
            return;
        }
        
        sourceLimit--;
        
        // insert the source into the ordered list
        
        sources = insertSource(index, source, sources);
    }
    
    
    private SimplePhi substitute = null;
    
    protected Op getSubstitute () { return substitute; }
    
    /**
     * Inserts after every range whose lo is at or below index, keeping the list sorted.
     */
    private Range insertSource (int index, Value source, Range next) {
        if ( next != null && index >= next.lo ) {
            next.next = insertSource(index, source, next.next);
            return next;
        }
        
        return new Range(index, source, next);
    }


    /**
     * A predecessor is removed. The range holding it shrinks or disappears, and every later range
     * shifts down by one so indexes keep matching predecessors.
     */
    void removeSource (int predIndex) {

        // look for the range that can be decremented

        Range range = sources;
        Range prev = null;

        for ( ;; ) {

            if ( range == null ) {
                printRanges();
                throw new InternalCompilerError
                    ("untested code");
            }

            if ( predIndex <= range.hi ) {

                // found the range that must be present... adjust it
                // and decrement all the following ranges

                if ( range.lo <= predIndex ) {

                    // remove the reader
                    range.source.removeReader(this);

                    if ( range.lo == range.hi ) {

                        if ( prev == null ) sources = range.next;

                        else prev.next = range.next;

                        sourceLimit ++; // one more to play with
                    }
                
                    else range.hi--;
                
                    // skip the range just checked

                    range = range.next;
                }
                    
                // all remaining ranges are simply one less
                    
                for ( ; range != null; range = range.next ) {
                    range.lo--;
                    range.hi--;
                }

                return;
            }

            prev = range;
            range = range.next;
        }
    }

    /**
     * One entry per range, not per predecessor, so a shared source appears once.
     */
    Value[] getSources () {
        int count = 0;
        
        for ( Range range = sources; range != null; range = range.next )
            count ++;
        
        Value[] values = new Value[count];
        
        int i = 0;
        
        for ( Range range = sources; range != null; range = range.next )
            values[i++] = range.source;
        
        return values;
    }


    private void printRanges () {
        System.out.print(dest + ":");
        
        for ( Range range = sources; range != null; range = range.next ) {
            System.out.print(" (" + range.lo + "-" + range.hi + ")" +
                             " -> " + range.source);
            if ( range.next != null ) System.out.print(",");
        }

        System.out.println();
    }
    
    
    public void checkConsistency () throws InconsistentFlowgraph {
	super.checkConsistency();
        
        for ( Range range = sources; range != null; range = range.next ) {

            // After predecessors are removed, no range may start at or past the source count.
            if ( range.lo >= getSourceCount() )
                throw new InconsistentFlowgraph
                    ("implicitly lost phi source " + range.lo + " in " + this);
        }
    }

}
