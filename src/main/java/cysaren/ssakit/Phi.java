package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.util.Vector;

/**
 * A phi node, which merges one source per predecessor block into its
 * destination.  Before code generation, a PhiCopy is inserted at the end
 * of every predecessor block.
 */
public abstract class Phi extends SingleResultOp
                          implements ForwardReference, CoalescingOp {

    /**
     * Picks the representation from the predecessor count. SparsePhi, which keeps sources as index
     * ranges, is used at SparsePhi.THRESHOLD predecessors or more (20 unless the property
     * overrides it). SimplePhi, which uses a plain array, is used below that.
     */
    public static Phi create (Variable dest, int predCount) {
        
        if ( predCount >= SparsePhi.THRESHOLD )
            return new SparsePhi(dest, predCount);
        
        else return new SimplePhi(dest, predCount);
    }            
    
    
    
    /**
     * Subclasses size their source storage from predCount.
     */
    public Phi (Variable dest, int predCount) {
	super(dest);
    }
    
    /**
     * an array of the current sources.
     */
    abstract Value[] getSources ();
    
    /**
     * one source per predecessor block
     */
    public final int getSourceCount () { return getBlock().getPredCount(); }
    
    public boolean isSideEffectFree() { return true; }
    
    public boolean isPure() {
	return true;
    }
    
    /**
     * Set the reference for predecessor's i.
     */
    final void setSource (int whichPred) {

        // Takes the definition currently on top of dest's renaming stack as the source for
        // predecessor whichPred.
        SSAVariable var = dest.currentReplacement();
        
        if ( var == null ) {

            // another phi is a copy of this definition, which
            // is currently an empty definition.  So, rejoin the two phis,
            // by deleting the current one.

            delete();
        } else {
        
            setSource(whichPred, var);

            // if we have not been deleted, indicate that
            // we are a reader of the SSA definition.

            if ( ! wasDeleted() )
                var.addReader(this);
        }
    }
    
    abstract void removeSource (int predIndex);
    
    /**
     * Returns v when every source is either dest or one SSA variable v whose writer dominates this
     * phi, so the phi is just v. For example, with dest p, phi(x_1, p, x_1) gives x_1. Returns
     * null otherwise, including when every source is dest.
     */
    public final SSAVariable identityCycleValue () {

        int n = getSourceCount();       
        
        // the phi is an identity cycle if every source other than
        // the destination itself is one and the same dominating variable

        for ( int i = 0; i < n; i ++ ) {

            Value value = getSource(i); 

            // Every source must be set before this is asked.
            CompilerObject.assert_( value != null );

            if ( value != dest ) {

                if ( ! (value instanceof SSAVariable) )
                    return null;

                SSAVariable var = (SSAVariable) value;

                Writer writer = var.getWriter();

                if ( writer == null )
                    return null;

                if ( ! writer.dominates(this) )
                    return null;

                // All sources before i were dest, so only the later ones still need checking.
                for ( int j = i + 1; j < n; j ++ ) {
                    Value source = getSource(j);

                    if ( source != dest && source != var )
                        return null;
                }

                return var;
            }
        }

        return null;
    }
    

    /**
     * Emits nothing; the PhiCopy ops in the predecessor blocks do the moves.
     */
    public void emit (Emitter emitter) throws CodeGenerationException {
    }
    
    public void verify () {
    }
    
    void renameSources () {
    }
    
    /**
     * One copy is placed per predecessor, matched by index to source i.
     */
    void generatePhiCopies () {
	for ( int i = 0; i < getSourceCount(); i ++ ) {
            insertPhiCopy(i, (Block)getBlock().getPred(i));
        }
    }
    
    private void insertPhiCopy (int index, Block block) {

        // A predecessor with several successors would run the copy on paths that do not reach this
        // phi.
        CompilerObject.assert_(block.getSuccCount() == 1);
        
        Value source = getSource(index);

        BranchOp branch = block.getBranch();
        
        SSAVariable swapvar = null;
        
        Op tail = branch;

        // Walk back over the phi copies already placed before the branch. tail ends on the
        // earliest one.
        for ( SimpleOp op = branch.getPrev(); op instanceof PhiCopy;
             op = op.getPrev() ) {

            PhiCopy copy = (PhiCopy) op;
            tail = op;

            // A copy already in this block writes our source and runs before our copy, so our copy
            // would read the new value. A swap variable saves the old value first.
            if ( copy.getDestination() == source && swapvar == null ) {

                // source is the destination of another phi copy
                // traverse to the end of the copies and insert a copy
                // from the source of the previous copy.
                swapvar = new SimpleSSAVariable
                    (dest.getName() + "_swap", source.getType());
            }
        }

        if ( swapvar != null ) {
            // Placed ahead of every existing phi copy, so it reads the value from before any of
            // them run.
            tail.insertBefore
                (new Copy(swapvar, source));

            replaceSource(index, swapvar);
            source = swapvar;
        }
        
        // change all references to the destination in the branch

        SSAVariable destcopy = null;

        int n = branch.getSourceCount();

        for ( int i = 0; i < n; i ++ )
            if ( branch.getSource(i) == dest ) {
                
                // need to make a copy of the original definition
                
                if ( destcopy == null) {
                    destcopy = new SimpleSSAVariable
                        (dest.getName() + "_temp", dest.getType());

                    tail.insertBefore
                        (new Copy(destcopy, dest));
                }

                branch.replaceSource(i, destcopy);
            }
        
        // Appended right before the branch, after the copies already there, so copies run in
        // insertion order.
        branch.insertBefore(new PhiCopy(dest, source));
    }
    
    protected final PotentialType computeType() {
        return DeferredUnionType.create(dest, getSources());
    }
    
    /**
     * Coalescing dest with each source lets PhiCopy.emit skip the move when their locations end up
     * equal. Every source must be an SSAVariable here.
     */
    public void maybeCoalesceVariables (CoalescingAllocator allocator) {

        int n = getSourceCount();

        for ( int i = 0; i < n; i ++ )
            allocator.maybeCoalesceVariables
                ( (SSAVariable) dest,
                  (SSAVariable) getSource(i) );
    }
    
    
    /**
     * Phis in different blocks never compare equal, so the block seeds the hash. Only sources
     * defined strictly above the block are hashed. Loop-carried sources are left out, so phis that
     * are equal through a cycle still hash alike.
     */
    protected int valueHash (ValuePartition partition) {

        int hash = getBlock().hashCode();

        int n = getSourceCount();

        for ( int i = 0; i < n; i ++ ) {

            SSAVariable use = (SSAVariable) getSource(i);

            if ( use.getWriter().getNode().strictlyDominates(getBlock()) ) {
                hash = ValuePartition.combineHash(hash, use.getHash());
            }
        }

        return hash;
    }

    protected boolean equalsInPartition (Op op, ValuePartition partition) {

        if ( ! (op instanceof Phi) )
            return false;

        Phi phi = (Phi) op;

        Block block = getBlock();

        if ( block != phi.getBlock() )
            return false;
        
        int n = getSourceCount();

        for ( int i = 0; i < n; i ++ ) {
            
            // Sources must be SSAVariables by the time values are partitioned.
            SSAVariable use = (SSAVariable) getSource(i);
            SSAVariable phiSource = (SSAVariable) phi.getSource(i);
        
            if ( use.getWriter().getNode().strictlyDominates(block) ) {
            
                // the definition strictly dominates this phi, so the source
                // has to be equal
                
                if ( ! phiSource.getWriter().getNode().strictlyDominates(block))
                    // the other phi is a predecessor to this one
                    
                    return false;
                
                else if ( ! partition.equal(use, phiSource) )
                    return false;
                
            } else {

                // the definition is in the block of the phi... this has
                // to be an edge reference to the next iteration
                
                if ( phiSource.getWriter().getNode()
                     .strictlyDominates(block) )
                    return false;
                
                // Room for CONDITIONAL_PHI_DEPTH pairs, at two entries per pair.
                Vector pairs = new Vector(2 * CONDITIONAL_PHI_DEPTH);

                if ( ! partition.conditionallyEqual(use, phiSource, pairs) )
                    return false;
            }
        }
                
        return true;
    }

    /**
     * Maximum number of phi pairs assumed equal at once. phiPairs holds two entries per pair, so
     * the cut-off is 6 entries.
     */
    private static final int CONDITIONAL_PHI_DEPTH = 3;
    
    
    protected boolean conditionallyEquals (Op op, ValuePartition partition,
                                           Vector phiPairs) {

        if ( ! (op instanceof Phi) )
            return false;

        Phi phi = (Phi) op;

        Block block = getBlock();

        if ( block != phi.getBlock() )
            return false;

        // phiPairs holds (this side, other side) pairs that are already assumed equal. Meeting the
        // same pair again closes a cycle and counts as equal.
        for ( int i = 0; i < phiPairs.size(); i += 2 ) {
            Object phi1 = phiPairs.get(i);
            Object phi2 = phiPairs.get(i + 1);

            if ( this == phi1 && phi == phi2 )
                return true;

            if ( this == phi2 && phi == phi1 )
                throw new InternalCompilerError
                    ("values switched?!?");
        }

        int n = getSourceCount();

        for ( int i = 0; i < n; i ++ ) {
            
            SSAVariable use = (SSAVariable) getSource(i);
            SSAVariable phiSource = (SSAVariable) phi.getSource(i);
        
            if ( use.getWriter().getNode().strictlyDominates(block) ) {
            
                // the definition strictly dominates this phi, so the source
                // has to be equal
                
                if ( ! phiSource.getWriter().getNode().strictlyDominates(block))
                    // the other phi is a predecessor to this one
                    
                    return false;
                
                else if ( ! partition.conditionallyEqual(use, phiSource,
                                                         phiPairs) )
                    return false;
                
            } else {

                // the definition is in the block of the phi... this has
                // to be an edge reference to the next iteration

                if ( phiPairs.size() >= 
                     CONDITIONAL_PHI_DEPTH * 2 )
                    
                    // don't bother to look for cycles after the
                    // maximum conditionality depth

                    return false;

                // otherwise, push the pair onto the vector, recurse,
                // and pop the vector

                // this phi is the same as the other phi!

                phiPairs.add(this);
                // Pushed before recursing, so a nested check that comes back to these two phis
                // stops here.
                phiPairs.add(phi);

                if ( ! partition.conditionallyEqual(use, phiSource,
                                                    phiPairs) )
                    return false;

                phiPairs.setSize(phiPairs.size() - 2);
            }
        }
                
        return true;
    }
    
    public String getName () {
	return "phi";
    }
    
    public void printExpression (PrintWriter stream) {
	stream.print("phi(");
	for ( int i = 0; i < getSourceCount(); i ++ ) {
	    if ( i > 0 ) stream.print(", ");
	    stream.print(getSource(i));
	}
	stream.print(")");
    }
    
    /**
     * Source i flows in across the edge from predecessor i. Its definition must therefore dominate
     * that predecessor, not the phi's own node.
     */
    public void checkConsistency () throws InconsistentFlowgraph {
	super.checkConsistency();
	Node node = getNode();
	int n = getSourceCount();
	for ( int i = 0; i < n; i++ ) {
	    Value source = getSource(i);
	    if ( source instanceof SSAVariable ) {
		SSAVariable var = (SSAVariable)source;
		Node definition = var.getWriter().getNode();
		
		// verify that the definition dominates the
		// reference
                
                Node pred = node.getPred(i);
                
		if ( ! definition.dominates(pred) )
		    throw new InconsistentFlowgraph
		    ( "use of " + var + " in " + this + " in " + node +
                      " from predecessor " + pred +
		      " is not dominated by" +
		      " definition in " + definition );
	    }
	}
    }
}
