package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.ssakit.Block;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.IfThenElse;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.SimpleOp;

 /**
  *  Class LoopInvariantMotion performs the following optimizations:
  *  <ul>
  *  <li> Move invariant assignments out of loops
  *  <li> Move invariant <code>IfThenElse</code> tests out of loops
  *  <li> Move dereferences of an array whose <code>ArrayLength(array)</code>
  *       is taken in the loop out of loops.
  *  </ul>
  */
public class LoopInvariantMotion extends Phase {

  /**
   * Runs the pass once over the whole flowgraph.
   */
  public static void apply(Flowgraph flowgraph)
    throws CompilationException
  {
    new LoopInvariantMotion(flowgraph).run();
  }

  private LoopInvariantMotion(Flowgraph flowgraph) {
    super(flowgraph);
  }

  /**
   * Treats a block as a loop preheader when it has exactly one successor and strictly dominates
   * it. Code found invariant in that successor is moved to the end of this block.
   */
  protected void visitBlock(Block block) {
    if ( block.getSuccCount() != 1 )
      return;
    Node succ = block.getSucc(0);
    if ( ! block.strictlyDominates(succ) )
      return;
    int succPredCount = succ.getPredCount();

    //
    //  If there are less than 2 predecessors of a loop then there is no point
    //  in moving code out of its predecessor to where it would (just) end
    //  up being predecessor of it again.
    //

    if ( succPredCount < 2 )
      return;

    //
    //  Only the predecessor of a loop may be outside the loop.
    //

    for ( int i = 0;  i < succPredCount;  ++i ) {
      // Every other predecessor must be dominated by the header, i.e. reach it by a back edge from
      // inside the loop; any other entry disqualifies the loop.
      Node pred = succ.getPred(i);
      if ( pred == block  ||  succ.dominates(pred) )
        continue;
      return;
    }

    // The header is cast to Block, so only Block headers are expected here.
    visitLoop(block, (Block) succ);
  }

  private void visitLoop(Block out, Block in)
  {
    Op op;
    // Phis at the head of the header are skipped and never moved.
    for ( op = in.getFirstOp();  op instanceof Phi;  op = op.getNext() )
      ;
    // The walk stops at the first op that is not a SimpleOp, which is then examined as a possible
    // loop test.
    while ( op instanceof SimpleOp ) {
      // Fetched before the move, because moveToEnd takes op out of the header's op list.
      Op next = op.getNext();
      // Only pure ops whose every source is defined in a block dominating the preheader are moved.
      boolean available = allSourcesAvailable(op, out);
      if ( op.isPure()  &&  available )
        ((SimpleOp) op).moveToEnd(out);

      /*
       *  For an array length, also move the dereferences of the same
       *  array that lie inside the loop out of the loop.
       */

      if ( op instanceof ArrayLength  &&  available ) {
        // Only an array defined before the loop, whose ArrayLength was moved too, can be
        // dereferenced in the preheader.
        SSAVariable array = (SSAVariable) op.getSource(0);
        for ( int readerCount = array.getReaderCount(), i = 0;  i < readerCount;  ++i ) {
          Reader reader = array.getReader(i);
          // Only dereferences in nodes the header dominates, i.e. inside the loop, are moved.
          if ( reader instanceof DereferenceHandle
               &&  in.dominates(reader.getNode()) )
          {
            ((DereferenceHandle) reader).moveToEnd(out);
          }
        }
      }

      op = next;
    }
    if ( op instanceof IfThenElse
        &&  maybeMoveTestOutOfLoop((IfThenElse) op, out, in) )
    {
      // Moving a test rewires control flow, so dominator information must be recomputed.
      dominatorTreeChanged();
    }
  }

  private boolean maybeMoveTestOutOfLoop(IfThenElse op, Block out, Block in)
  {
    // The condition's sources must already be defined at the preheader.
    if ( ! allSourcesAvailable(op, out) )
      return false;
    // The then branch is tried first; the else branch is tried only if the then branch depends on
    // the loop.
    if ( independentOfLoop(op.getThenNode(), in) )
      return op.moveThenOutOfLoop(out);
    if ( independentOfLoop(op.getElseNode(), in) )
      return op.moveElseOutOfLoop(out);
    return false;
  }

  /**
   * A branch target is independent of the loop when it cannot lead back to the header and
   * dominates no reader of any value the header writes.
   */
  private boolean independentOfLoop(Node node, Node loop) {
    // reaches returns true when its search is cut off, so an undecided path counts as dependent.
    if ( reaches(node, loop) )
      return false;
    for ( Op op = loop.getFirstOp();  op != null;  op = op.getNext() ) {
      for ( int n = op.getResultCount(), i = 0;  i < n;  ++i ) {
        if ( nodeDominatesAnyReader(node, (SSAVariable) op.getResult(i) ) )
          return false;
      }
    }
    // The target must be a direct successor of the header. The loop has no exit test and ends only
    // by return or throw.
    for ( int i = 0, n = loop.getSuccCount();  ; ++i ) {
      if ( i == n )
        throw new InternalCompilerError(new StringBuffer().append(node).append(
                                " is not a successor of ").append(loop).toString());
      if ( loop.getSucc(i) == node )
        return true;
    }
  }

  private boolean nodeDominatesAnyReader(Node node, SSAVariable variable) {
    for ( int i = 0, n = variable.getReaderCount();  i < n;  ++i ) {
      Reader reader = variable.getReader(i);
      if ( reader instanceof Op ) {
        Op op = (Op) reader;
        if ( node.dominates(op.getNode()) )
          return true;
        // A phi reads its j-th source at the end of predecessor j, so a use there also counts as
        // dominated.
        if ( op instanceof Phi ) {
          Phi phi = (Phi) op;
          Node phiNode = phi.getNode();
          for ( int j = 0, sourceCount = phi.getSourceCount();  j < sourceCount;  ++j ) {
            if ( phi.getSource(j) == variable  &&  node.dominates(phiNode.getPred(j)) )
              return true;
          }
        }
      }
      else
        if ( node.dominates((Node) reader) )
        return true;
    }
    return false;
  }

  private boolean nodeDominatesAnyReader0(Node node, SSAVariable variable) {
    boolean result = nodeDominatesAnyReader(node, variable);
    System.out.println(new StringBuffer().append("nodeDominatesAnyReader(").append(node).append(", ").append(variable).append(") = ").append(result).toString());
    return result;
  }

  private boolean allSourcesAvailable(Op op, Node node) {
    for ( int n = op.getSourceCount(), i = 0;  i < n;  ++i ) {
      if ( ! useIsAvailable(op, i, node) )
        return false;
    }
    return true;
  }

  private boolean useIsAvailable(Op op, int index, Node node) {
    SSAVariable variable = (SSAVariable) op.getSource(index);
    // The value is available when its defining node dominates node, so it is defined on every path
    // to node.
    return variable.getWriter().getNode().dominates(node);
  }

  /**
   *  Return true if control can possibly travel from node, along
   *  successor edges only, to node destination.
   *
   *  The search is cut off after a certain depth is reached, in which
   *  case true is returned.
   */

  private boolean reaches(Node from, Node to) {
    // With depth 4 at most 4 edges are followed along any path before giving up with true.
    return approximatelyReaches(from, to, 4);
  }

  /**
   * The first successor is followed iteratively and the others by recursion, all sharing the
   * remaining depth. A node without successors ends that path with false before the depth is
   * checked, and a match is found even at depth 0.
   */
  private boolean approximatelyReaches(Node from, Node to, int depth) {
    for( ; ; ) {
      if ( from == to )
        return true;
      int succCount = from.getSuccCount();
      if ( succCount == 0 )
        return false;
      if ( depth-- <= 0 )
        return true;
      if ( succCount == 1 ) {
        from = from.getSucc(0);
        continue;
      }
      for ( int i = 1;  i < succCount; ++i ) {
        if ( approximatelyReaches(from.getSucc(i), to, depth) )
          return true;
      }
      from = from.getSucc(0);
    }
  }

}
