/*
 * Tests three SSA phases on the single block that build() creates. A phase's consistency check
 * must reject a broken reader link. Value numbering must tell constants apart before common
 * subexpression elimination. The unbounded colouring allocator must give overlapping live ranges
 * their own frame words. Each test calls build() afresh, which converts the block to SSA and
 * computes types before the test runs its phase.
 */
package cysaren.ssakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import cysaren.compiler.Type;
import cysaren.compiler.fake.FakeBinaryOp;
import cysaren.compiler.fake.FakeIntType;
import cysaren.compiler.fake.FakeLoadConstant;
import cysaren.compiler.fake.FakeMachine;
import cysaren.compiler.fake.ProcedureCall;

/**
 * The rules the later phases rest on: consistency checks, value numbering and the colouring of
 * live ranges.
 */
public class AllocationRulesTest {

    /**
     * These are fields rather than locals, so a test can inspect the variables, their sources and
     * their locations after build() has used them.
     */
    private SimpleSSAVariable p = new SimpleSSAVariable("p");
    private SimpleSSAVariable a = new SimpleSSAVariable("a");
    private SimpleSSAVariable b = new SimpleSSAVariable("b");
    private SimpleSSAVariable c = new SimpleSSAVariable("c");
    private SimpleSSAVariable d = new SimpleSSAVariable("d");
    private SimpleSSAVariable e = new SimpleSSAVariable("e");
    private Block block;
    /**
     * The first print call, kept so tests can read its sources and change its reader links.
     */
    private ProcedureCall call;

    /** One block: a := 1; b := 2; c := 1; d := a + p; print(a, b, c, d); e := 3; print(e). */
    private Flowgraph build() throws Exception {
        Flowgraph flowgraph = new Flowgraph("straight", new Type[] { FakeIntType.INT },
                                            new Variable[] { p }, new Type[0]);
        block = new Block(flowgraph, "b1");
        flowgraph.setStart(block);
        block.append(new FakeLoadConstant(a, 1));
        block.append(new FakeLoadConstant(b, 2));
        block.append(new FakeLoadConstant(c, 1));
        block.append(new FakeBinaryOp(d, "+", a, p));
        call = new ProcedureCall("print", new Value[] { a, b, c, d });
        block.append(call);
        block.append(new FakeLoadConstant(e, 3));
        block.append(new ProcedureCall("print", new Value[] { e }));
        block.append(new Return(new Value[0]));
        flowgraph.convertToSSA();
        flowgraph.computeTypes();
        return flowgraph;
    }

    @Test
    public void phaseRefusesInconsistentFlowgraph() throws Exception {
        Flowgraph flowgraph = build();
        // a second reader link from the call, which reads b only once
        b.addReader(call);
        try {
            // The phase checks the flowgraph before working, so the extra link from b to the call
            // surfaces as InconsistentFlowgraph naming the source->reader check.
            CopyElimination.apply(flowgraph);
            fail();
        }
        catch (InconsistentFlowgraph e) {
            assertTrue(e.getMessage(), e.getMessage().contains("source->reader"));
        }
    }

    @Test
    public void valueNumberingKeepsDifferentConstantsApart() throws Exception {
        Flowgraph flowgraph = build();
        ValuePartition partition = new ValuePartition(flowgraph);
        // a and c both load 1, so they share a value. b loads 2 and stays apart.
        assertTrue(partition.equal(a, c));
        assertFalse(partition.equal(a, b));
        // After elimination the call's third source, c, reads a instead, while b in the second
        // position is left as it was.
        CommonSubexpressionElimination.apply(flowgraph, partition);
        assertSame(a, call.getSource(2));
        assertSame(b, call.getSource(1));
    }

    @Test
    public void overlappingLiveRangesGetDifferentLocations() throws Exception {
        Flowgraph flowgraph = build();
        // Gives the flowgraph a fake-machine frame and places p first. The allocator then colours
        // a to e.
        flowgraph.setFrame(FakeMachine.TARGET.newFrame());
        flowgraph.allocateParameters();
        UnboundedColoringAllocator.apply(flowgraph);
        // a, b, c and d are all live at the first call: four frame words, one each; e comes after
        // them and reuses one
        java.util.Set locations = new java.util.TreeSet();
        locations.add("" + a.getLocation());
        locations.add("" + b.getLocation());
        locations.add("" + c.getLocation());
        locations.add("" + d.getLocation());
        assertEquals("[fp@0, fp@12, fp@4, fp@8]", "" + locations);
        // e is defined after the call where a to d die, so it shares one of their words rather
        // than taking a fifth.
        assertTrue(locations.contains("" + e.getLocation()));
    }
}
