/*
 * Builds the flowgraph described above, with x assigned in b1, b3 and b5 and y only in b1, and
 * converts it to SSA. The tests then check the dominator tree, the dominance frontiers, the split
 * of the back edge and where the phis land. A third test feeds in a block that reads x before any
 * assignment and expects verification to fail.
 */
package cysaren.ssakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import cysaren.compiler.Type;
import cysaren.compiler.fake.FakeBinaryOp;
import cysaren.compiler.fake.FakeIntType;
import cysaren.compiler.fake.FakeLoadConstant;
import cysaren.compiler.fake.IfNotZero;

/**
 * Dominators, dominance frontiers and phi placement on a loop around a diamond:
 * b1 -> b2; b2 -> b3 | b4; b3, b4 -> b5; b5 -> b2 | b6.
 */
public class SSAConstructionTest {

    private Flowgraph flowgraph;
    /**
     * Index 0 is left empty, so b[i] is the block named bi.
     */
    private Block[] b = new Block[7];
    private AssignableVariable x = new AssignableVariable("x");
    private AssignableVariable y = new AssignableVariable("y");

    /**
     * b2 branches on p to b3 or b4, and the two join at b5. b5 loops back to b2 or leaves to b6.
     * Inside the diamond only b3 reassigns x, and b5 adds y to x on every pass.
     */
    private void build() {
        AssignableVariable p = new AssignableVariable("p");
        flowgraph = new Flowgraph("loop", new Type[] { FakeIntType.INT }, new Variable[] { p },
                                  new Type[] { FakeIntType.INT });
        for (int i = 1; i < b.length; i++)
            b[i] = new Block(flowgraph, "b" + i);
        flowgraph.setStart(b[1]);
        b[1].append(new FakeLoadConstant(x, 0));
        b[1].append(new FakeLoadConstant(y, 7));
        b[1].append(new Goto(b[2]));
        b[2].append(new IfNotZero(p, b[3], b[4]));
        b[3].append(new FakeLoadConstant(x, 1));
        b[3].append(new Goto(b[5]));
        b[4].append(new Goto(b[5]));
        b[5].append(new FakeBinaryOp(x, "+", x, y));
        b[5].append(new IfNotZero(x, b[2], b[6]));
        b[6].append(new Return(new Value[] { x }));
    }

    @Test
    public void dominatorsAndFrontiers() throws Exception {
        build();
        flowgraph.convertToSSA();
        // b2 is the only way into the loop, so it dominates b5 and b6, while b3 covers just one
        // arm of the diamond.
        assertSame(b[1], b[2].getImmediateDominator());
        assertSame(b[2], b[5].getImmediateDominator());
        assertTrue(b[2].dominates(b[6]));
        assertFalse(b[3].dominates(b[5]));
        assertTrue(b[2].isLoopEntry());
        // b3's frontier is the join b5. b5's frontier is the loop head b2, reached along the back
        // edge.
        assertEquals("b5", frontier(b[3]));
        assertEquals("b2", frontier(b[5]));
        // the back edge from the branching b5 to the joining b2 got a block of its own
        assertEquals("b5_b2", b[5].getSucc(0).getName());
    }

    @Test
    public void phisAtJoinsOfMultiplyAssignedVariablesOnly() throws Exception {
        build();
        flowgraph.convertToSSA();
        // x meets two definitions at b2 (from b1 and from the loop) and at b5 (from b3 and b4), so
        // each of those blocks gets one phi. Blocks with a single predecessor get none.
        assertEquals("x", phis(b[2]));
        assertEquals("x", phis(b[5]));
        assertEquals("", phis(b[3]) + phis(b[4]) + phis(b[6]));
        // y has one definition, so it became a SimpleSSAVariable without phis
        assertTrue(((FakeBinaryOp)b[5].getFirstOp().getNext()).getSource(1) instanceof SimpleSSAVariable);
    }

    @Test(expected = VerificationException.class)
    public void onlyAssignmentReadingItselfIsUseBeforeDefinition() throws Exception {
        AssignableVariable p = new AssignableVariable("p");
        flowgraph = new Flowgraph("inc", new Type[] { FakeIntType.INT }, new Variable[] { p },
                                  new Type[] { FakeIntType.INT });
        Block block = new Block(flowgraph, "b1");
        flowgraph.setStart(block);
        // x has no definition before this read, so SSA conversion reports the use before
        // definition as a VerificationException.
        block.append(new FakeBinaryOp(x, "+", x, p));
        block.append(new Return(new Value[] { x }));
        flowgraph.convertToSSA();
    }

    /**
     * Prints the node's dominance frontier into a string. The flush pushes the PrintWriter's
     * buffer into the StringWriter before it is read.
     */
    private String frontier(Node node) {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        node.printDominanceFrontier(out, flowgraph);
        out.flush();
        return text.toString();
    }

    /** The original names of the phis leading a block. */
    private String phis(Block block) {
        // Walks the phis at the head of the block and joins their result names with the SSA suffix
        // removed, e.g. x_2 becomes x. The walk stops at the first op that is not a phi.
        String names = "";
        for (Op op = block.getFirstOp(); op instanceof Phi; op = op.getNext())
            names += op.getResult(0).getName().replaceAll("_\\d+$", "");
        return names;
    }
}
