/*
 * Eliminates array bounds checks (IfIntInBounds branches) whose index is a simple loop counter
 * that a test inside the loop has already compared against the same limit. visitBlock keeps
 * handing the block's current branch to visitBoundsCheck. visitBoundsCheck matches a
 * two-predecessor phi that starts at a non-negative constant and is advanced by adding a
 * non-negative constant. It then walks the dominator chain from the check's block up to the loop
 * entry, looking for an IfIntLessThan or IfIntInBounds on the same index and limit whose then
 * branch holds the check. If one is found, the check is collapsed to its then branch with
 * selectThenBranch.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Writer;

public class BoundsCheckElimination extends Phase
   {
   public static void apply( Flowgraph flowgraph )
         throws CompilationException
      {
      new BoundsCheckElimination( flowgraph ).run();
      }
   
   private BoundsCheckElimination( Flowgraph flowgraph )
      {
      super( flowgraph );
      }
   
   // Maximum number of array elements we will guarantee to avoid overflow.
   
   private static final int ARRAY_SIZE_LIMIT = (1<<27) - 1;

   /**
    * The branch is fetched again after each successful elimination, so a bounds check that now
    * ends the block is also tried; the loop stops at the first branch that is not an IfIntInBounds
    * or cannot be removed.
    */
   protected void visitBlock( Block block )
      {
      BranchOp branch;
   
      do
         {
         branch = block.getBranch();
         }
      while( branch instanceof IfIntInBounds &&
             visitBoundsCheck( (IfIntInBounds)branch ) );
      }
   
   private boolean visitBoundsCheck( IfIntInBounds check )
      {
      SSAVariable     index = (SSAVariable)check.getSource(0),
                      limit = (SSAVariable)check.getSource(1);
      Writer          indexWriter = index.getWriter();
      
      if( !(indexWriter instanceof Phi) )
         {
         return false;
         }
      
      Phi             phi = (Phi)indexWriter;
      Block           entry = phi.getBlock();
      
      // One predecessor must enter the loop from outside and the other must be the back edge; any
      // other shape is left alone.
      if( entry.getPredCount() != 2 ) // Only handle simple loops.
         {
         return false;
         }
      
      // The dominator walk starts at the check block's immediate dominator, so a check in the
      // entry block itself would never meet entry on the way up.
      if( check.getBlock() == entry )
         {
         return false;
         }
      
      int             start,
                      step;
      
      // The predecessor that dominates entry is the edge from outside the loop, and the other must
      // be dominated by entry. start and step become phi source indices: if pred 0 dominates,
      // source 0 is the initial value and source 1 is the loop-carried value.
      if( entry.getPred(0).dominates( entry ) )
         {
         if( !entry.dominates( entry.getPred(1) ) )
            {
            return false;
            }
         
         start = 0;
         step = 1;
         }
      else if( entry.getPred(1).dominates( entry ) )
         {
         if( !entry.dominates( entry.getPred(0) ) )
            {
            return false;
            }
         
         start = 1;
         step = 0;
         }
      else
         {
         return false;
         }
      
      Writer          initializationWriter = ((SSAVariable)phi.getSource(start)).getWriter();
      
      if( !(initializationWriter instanceof LoadIntConstant) )
         {
         return false;
         }
      
      int             lo = ((LoadIntConstant)initializationWriter).getValue();
      
      // With a start of 0 or more and a non-negative step, the index never drops below its start,
      // so only the upper bound needs a dominating test.
      if( lo < 0 || lo >= ARRAY_SIZE_LIMIT )
         {
         return false;
         }
      
      Writer          stepWriter = ((SSAVariable)phi.getSource(step)).getWriter();
      
      if( !(stepWriter instanceof AddInt) )
         {
         return false;
         }
      
      AddInt                  incrementOp = (AddInt)stepWriter;
      int                     incrementIndex;
      
      // The add must take the phi itself as one operand; incrementIndex selects the other operand.
      // For example, if source 0 is index, the step is read from source 1.
      if( incrementOp.getSource(0) == index )
         {
         incrementIndex = 1;
         }
      else if( incrementOp.getSource(1) == index )
         {
         incrementIndex = 0;
         }
      else
         {
         return false;
         }
      
      Writer   incrementWriter = ((SSAVariable)incrementOp.getSource( incrementIndex )).getWriter();
      
      if( !(incrementWriter instanceof LoadIntConstant) )
         {
         return false;
         }
      
      // increment holds the constant added on each iteration.
      int     increment = ((LoadIntConstant)incrementWriter).getValue();
      
      if( increment < 0 || increment >= ARRAY_SIZE_LIMIT )
         {
         return false;
         }
      
      // The walk climbs immediate dominators for as long as they are Blocks.
      for( Node     node = check.getBlock().getImmediateDominator();
                    node instanceof Block;
                    node = node.getImmediateDominator() )
         {
         BranchOp branch = ((Block)node).getBranch();
         
         if( branch instanceof IfIntLessThan ||
             branch instanceof IfIntInBounds )
            {
            IfThenElse  test = (IfThenElse)branch;
            
            // A test on the same SSA index and limit whose then branch contains the check shows
            // that index < limit already holds when the check runs.
            if( test.thenBranchContains( check.getBlock() ) &&
                test.getSource(0) == index && test.getSource(1) == limit )
               {
               return check.selectThenBranch();
               }
            }
         
         if( node == entry )
            {
            // We only want to use dominating nodes inside the loop
            // to derive the constraint.
            
            return false;
            }
         }
      
      // The phi that defines index lives in entry, so entry is expected to dominate the check's
      // block and to be met by the walk.
      throw new InternalCompilerError( check.getBlock() + ": lost loop entry at " + entry );
      }
   }
