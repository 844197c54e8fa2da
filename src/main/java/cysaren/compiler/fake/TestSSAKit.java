/*
 * Builds small hand-made flowgraphs and compiles one of them through the full SSA pipeline against
 * the fake target, printing the annotated graph before emitting it. compile applies the passes in
 * a fixed order: conversion to SSA comes before any optimization, and SSA deconstruction comes
 * before frame setup and location allocation. Each graph builder creates its variables and blocks
 * first, then fills every block with instructions ending in a Goto, an IfNotZero or a Return.
 */
package cysaren.compiler.fake;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.BottomUpLinearization;
import cysaren.ssakit.CommonSubexpressionElimination;
import cysaren.ssakit.Copy;
import cysaren.ssakit.CopyElimination;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Goto;
import cysaren.ssakit.LoadImmediates;
import cysaren.ssakit.Return;
import cysaren.ssakit.SSADeconstruction;
import cysaren.ssakit.SimpleSSAVariable;
import cysaren.ssakit.UnboundedColoringAllocator;
import cysaren.ssakit.Value;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

public class TestSSAKit
{
  /**
   * Autoflush is on, so each println reaches standard output immediately.
   */
  static PrintWriter out = new PrintWriter(System.out, true);

  public static void main(String[] argv) throws CompilationException
  {
    compile(figure5(), FakeMachine.TARGET);
  }

  public static void compile(Flowgraph flowgraph,
                             TargetMachine target)
    throws CompilationException
  {
    flowgraph.convertToSSA();
    CopyElimination.apply(flowgraph);
    flowgraph.computeTypes();
    LoadImmediates.apply(flowgraph, target);
    // The partition is built after LoadImmediates has run, so it reflects the graph with
    // immediates already loaded, and it is then handed to common subexpression elimination.
    ValuePartition partition = new ValuePartition(flowgraph);
    CommonSubexpressionElimination.apply(flowgraph, partition);
    SSADeconstruction.apply(flowgraph);
    // The frame comes from the target and is attached before allocateParameters and the coloring
    // allocator run.
    flowgraph.setFrame(target.newFrame());
    flowgraph.allocateParameters();

    UnboundedColoringAllocator.apply(flowgraph);

    flowgraph.setLinearization(new BottomUpLinearization(flowgraph));
    // Printing happens after allocation and linearization but before emit, so the listing shows
    // the predecessors and locations that emit then works from.
    flowgraph.printPredecessors = true;
    flowgraph.printLocations    = true;
    flowgraph.printTo(out);
    flowgraph.emit(target);
  }

  static Flowgraph figure5()
  {
    Variable I = new AssignableVariable("I");
    Variable J = new AssignableVariable("J");
    Variable K = new AssignableVariable("K");
    Variable L = new AssignableVariable("L");
    Variable P = new AssignableVariable("P");
    Variable Q = new AssignableVariable("Q");
    Variable R = new AssignableVariable("R");
    Variable S = new AssignableVariable("S");
    Variable T = new AssignableVariable("T");

    Variable c1 = new SimpleSSAVariable("c1");
    Variable c2 = new SimpleSSAVariable("c2");
    Variable c4 = new SimpleSSAVariable("c4");
    Variable c6 = new SimpleSSAVariable("c6");

    Flowgraph flowgraph = new Flowgraph("figure 5",
                                        new Type[]{FakeIntType.INT,FakeIntType.INT,FakeIntType.INT,
			                           FakeIntType.INT,FakeIntType.INT},
                                        new Variable[]{P, Q, R, S, T},
                                        new Type[]{FakeIntType.INT});
    // Index 0 stays null so that b[i] is node i.
    Block[] b = new Block[14];
    for (int i = 1; i < b.length; i++)
      b[i] = new Block(flowgraph, "node" + i);

    flowgraph.setStart(b[1]);

    b[1].append(new FakeLoadConstant(I, 1));
    b[1].append(new FakeLoadConstant(J, 1));
    b[1].append(new FakeLoadConstant(K, 1));
    b[1].append(new FakeLoadConstant(L, 1));
    b[1].append(new Goto(b[2]));

    b[2].append(new IfNotZero(P, b[3], b[7]));

    b[3].append(new Copy(J, I));
    b[3].append(new IfNotZero(Q, b[4], b[5]));

    b[4].append(new FakeLoadConstant(L, 2));
    b[4].append(new Goto(b[6]));

    b[5].append(new FakeLoadConstant(L, 3));
    b[5].append(new Goto(b[6]));

    b[6].append(new FakeLoadConstant(c1, 1));
    b[6].append(new FakeBinaryOp(K, "+", K, c1));
    b[6].append(new Goto(b[8]));

    b[7].append(new FakeLoadConstant(c2, 2));
    b[7].append(new FakeBinaryOp(K, "+", K, c2));
    b[7].append(new Goto(b[8]));

    b[8].append(new ProcedureCall("print", new Value[]{I, J, K, L}));
    b[8].append(new Goto(b[9]));

    b[9].append(new IfNotZero(R, b[10], b[11]));

    b[10].append(new FakeLoadConstant(c4, 4));
    b[10].append(new FakeBinaryOp(L, "+", L, c4));
    b[10].append(new Goto(b[11]));

    b[11].append(new IfNotZero(S, b[12], b[9]));
    b[12].append(new FakeLoadConstant(c6, 6));
    b[12].append(new FakeBinaryOp(I, "+", I, c6));
    b[12].append(new IfNotZero(T, b[13], b[2]));

    b[13].append(new Return(new Value[]{L}));

    return flowgraph;
  }

  /**
   * A graph with no parameters whose loop header pc_14 loads stack1 afresh on every entry and
   * branches on it to pc_7 or pc_19. pc_7 reassigns stack1 and jumps back to pc_14. Blocks are
   * created in program-counter order, which differs from execution order, since pc_0 jumps forward
   * to pc_14.
   */
  static Flowgraph loopbug()
  {
    Flowgraph flowgraph = new Flowgraph("loop bug",
                                        new Type[]{},
                                        new Variable[]{},
                                        new Type[]{});
    Block pc_0  = new Block(flowgraph, "pc_0");
    Block pc_7  = new Block(flowgraph, "pc_7");
    Block pc_14 = new Block(flowgraph, "pc_14");
    Block pc_19 = new Block(flowgraph, "pc_19");

    Variable stack1 = new AssignableVariable("stack1");

    flowgraph.setStart(pc_0);
    pc_0.append(new Goto(pc_14));
    pc_14.append(new FakeLoadConstant(stack1, 1));
    pc_14.append(new IfNotZero(stack1, pc_7, pc_19));
    pc_7.append(new FakeLoadConstant(stack1, 2));
    pc_7.append(new Goto(pc_14));
    pc_19.append(new Return(new Value[]{}));

    return flowgraph;
  }

  /**
   * A diamond: b1 loads the constants and sets arg to 0, then branches on arg to b2 or b3. Each of
   * those subtracts a different constant from result and jumps to b4, where result has two
   * definitions. b4 ends with a Copy between arg and result and an empty Return, matching the
   * empty result types. Unlike figure5, the constants c2 and c3 here are AssignableVariable.
   */
  static Flowgraph switchbug()
  {
    Flowgraph flowgraph = new Flowgraph("switch bug",
                                        new Type[]{},
                                        new Variable[]{},
                                        new Type[]{});
    Variable result = new AssignableVariable("result");
    Variable arg    = new AssignableVariable("arg");
    Variable c2     = new AssignableVariable("c2");
    Variable c3     = new AssignableVariable("c3");

    Block b1 = new Block(flowgraph, "b1");
    Block b2 = new Block(flowgraph, "b2");
    Block b3 = new Block(flowgraph, "b3");
    Block b4 = new Block(flowgraph, "b4");

    flowgraph.setStart(b1);

    b1.append(new FakeLoadConstant(c2, 2));
    b1.append(new FakeLoadConstant(c3, 3));
    b1.append(new FakeLoadConstant(result, 1));
    b1.append(new FakeLoadConstant(arg, 0));
    b1.append(new IfNotZero(arg, b2, b3));
    b2.append(new FakeBinaryOp(result, "-", result, c2));
    b2.append(new Goto(b4));
    b3.append(new FakeBinaryOp(result, "-", result, c3));
    b3.append(new Goto(b4));
    b4.append(new Copy(arg, result));
    b4.append(new Return(new Value[]{}));

    return flowgraph;
  }
}
