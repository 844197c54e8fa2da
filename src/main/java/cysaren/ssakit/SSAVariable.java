/*
 * Models a variable with a single defining writer and tracks when that writer can be removed.
 * Losing the last reader or the last external reference calls deleteIfUnused. Once no result of a
 * side-effect-free defining Op is still needed, that call deletes the Op, or selects the default
 * branch if the Op is a BranchOp. The class also keeps a lazily set value-numbering hash, picks a
 * location during storage allocation, and checks that its definition dominates its readers.
 */
package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.UnusedLocation;
import cysaren.util.SingleEnumeration;

/**
 * a variable which is defined exactly once.
 */
public abstract class SSAVariable extends Variable {

    protected Writer writer;
    
    SSAVariable (Writer writer) {
	this.writer = writer;
    }

    int addWriter (Writer writer) {
        // Accepts the first writer, or the same writer again, and refuses any other. The return
        // value is always 0, the only writer slot.
        if ( this.writer == null )
            this.writer = writer;
        else if (  writer != this.writer )
            throw new InvalidFlowgraph
                ("can't add a writer to an SSAVariable");
	return 0;
    }

    void removeWriter (Writer writer) {
	CompilerObject.assert_(writer == this.writer);
        this.writer = null;
    }

    void removeReader (Reader reader) {
        // Dropping a reader may leave the variable unused, so deletion is tried right away.
        super.removeReader(reader);
        deleteIfUnused();
    }

    
    /**
     * replace all uses of this variable with var.
     */
    void pushSSAReplacement (SSAVariable var) {
        replaceUses(var);
    }

    /**
     * Starts at 1, so a new variable is not deletable until removeExternalReference has balanced
     * this implicit reference.
     */
    private int externalReferenceCount = 1;

    public void addExternalReference () {
        externalReferenceCount ++;
    }

    public void removeExternalReference () {
        CompilerObject.assert_(externalReferenceCount > 0);
        
        if ( -- externalReferenceCount == 0 )
            deleteIfUnused();
    }
    
    final boolean deletable () {
        return externalReferenceCount == 0;
    }
    
    private boolean deleteIfUnused () {
        
        // delete a side effect free writer once none of its
        // results are read or externally referenced

        if ( getReaderCount() == 0 && deletable() &&
             writer instanceof Op ) {

            Op op = (Op) writer;
            
            if ( op.isSideEffectFree() ) {

                int resultCount = op.getResultCount();
                
                // For a multi-result op, the op can go only if every other result is also unread
                // and deletable. A single needed result keeps the whole op.
                if ( resultCount > 1 ) {
                    for ( int i = 0; i < resultCount; i ++ ) {
                        SSAVariable v = (SSAVariable) op.getResult(i);
                        
                        if ( v != this ) {
                            if ( v.getReaderCount() != 0 || ! v.deletable() )
                                return false;
                        }
                    }
                }
                
                if ( op instanceof BranchOp )
                    // choose the default branch selection, and
                    // allow dead node elimination to delete the
                    // other branches.

                    ((BranchOp) op).selectDefaultBranch();
                else
                    op.delete();
                
                return true;
            }
        }
        
        return false;
    }
    
    public Enumeration enumerateWriters () {
	return new SingleEnumeration(writer);
    }
    
    public final Writer getWriter () { return writer; }
    
    public int getWriterCount () { return 1; }
    
    public Writer getWriter (int n) {
	CompilerObject.assert_(n == 0);
	return writer;
    }
    
    protected void setWriter (int n, Writer writer) {
	CompilerObject.assert_(n == 0);
	this.writer = writer;
    }

    public void checkConsistency () throws InconsistentFlowgraph {
	super.checkConsistency();
	
        // A missing writer is reported before the loop, which calls getNode on it.
        if ( writer == null )
            throw new InconsistentFlowgraph
                (this + " undefined," + 
                 " used in " + readers);
        
	Node definition = writer.getNode();
	int n = getReaderCount();
	for ( int i = 0; i < n; i ++ ){
	    Reader reader = getReader(i);
	    Node readerNode = reader.getNode();
	    // A reader outside the definition's dominance is allowed only if it is a ForwardReference,
	    // such as a phi, or if it sits in an unreachable node.
	    if ( ! definition.dominates(readerNode) &&
		 ! ( reader instanceof ForwardReference ) &&
                 readerNode.isReachable() )
		throw new InconsistentFlowgraph
		    ( "use of " + this + " in " + readerNode +
		      " (" + reader + ") is not a declared ForwardReference " +
                      "or dominated" +
		      " by definition in " + definition );
	}
    }

    public void printTo (PrintWriter stream) {
	stream.print(getName());
	
        if ( writer != null && writer.getFlowgraph().printLocations )
            printLocation(stream);
    }

    /**
     * hash value marking that no hash has been computed yet
     */
    private int UNHASHED = 0;

    private int hashValue = UNHASHED;
    
    public void resetHash () { hashValue = UNHASHED; }
    public boolean hashComputed () { return hashValue != UNHASHED;}
    public int getHash () {
        // The identity hash is used only as a fallback when nothing has set a hash first.
        if ( ! hashComputed() ) setHash(System.identityHashCode(this));
        return hashValue;
    }

    public int setHash (int hash) {

        // A hash may be set only once. Call resetHash before assigning a new one.
        if ( hashComputed() )
            throw new InternalCompilerError
                (this + ": hash value already computed");
        
        // A real hash of 0 would look unset, so it is flipped: 0 ^ 0xffffffff gives -1, which is
        // then stored and returned.
        if ( hash == UNHASHED )
            hash ^= 0xffffffff;
        
        hashValue = hash;
        
        return hash;
    }

    protected void initializeLocation (StorageAllocator allocator) {
        if ( ! locationAllocated() ) {

            // A variable with no readers gets the shared unused location instead of a live range.
            if ( getReaderCount() == 0 )
                setLocation(UnusedLocation.UNUSED);

            else setLocation(new LiveRange(allocator, this));
        }
    }
    
    public long computeWeight () {
	// Requires a writer, and adds the weight of the defining node to the base weight.
	return super.computeWeight() + writer.getNode().getWeight();
    }
    
}
