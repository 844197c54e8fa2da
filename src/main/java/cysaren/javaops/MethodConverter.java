/*
 * Turns a top-level method's bytecode into the SSA flowgraph, timing the work and recording the
 * original code length. It owns the state shared with every MethodInliner nested under it: the
 * exception variable, the lazily built throw block, and the running bytecode length, which grows
 * as inlined code is converted. Blocks and variables are created directly in the flowgraph. Once
 * conversion ends, finishConversion enforces the spanning-tree depth limit and then simplifies
 * array initializations.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerLimitExceeded;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.DirectPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Return;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 *  Class MethodConverter converts a top-level javac bytecode method
 *  into our SSA representation.
 */

final class MethodConverter extends BytecodeConverter {

  static void convert(JavaFlowgraph flowgraph,
                      Method method,
                      Variable[] parameterVariables,
                      int inliningThreshold,
                      int maxDepth)
    throws CompilationException
  {
    // The timer is stopped in the finally block, so it is closed even when conversion throws.
    flowgraph.beginTimer("bytecode conversion");
    try {
      flowgraph.recordCount(method.getCode().getCodeLength(), "original byte");
      MethodConverter converter
          = new MethodConverter(flowgraph, method, inliningThreshold);
      // maxDepth is set after construction but before apply, because finishConversion reads it at
      // the end of apply.
      converter.maxDepth = maxDepth;

      converter.apply(parameterVariables);

    } finally {
      flowgraph.endTimer("bytecode conversion");
    }
  }

  private MethodConverter(JavaFlowgraph flowgraph, Method method, int inliningThreshold)
    throws MetaclassLoaderException
  {
    super(flowgraph, method, inliningThreshold);
    // Created once per top-level method; MethodInliner.getExceptionVariable delegates here, so
    // inlined code shares this variable.
    exceptionVariable = newVariable("exception");
    setHandlerTable(new TopLevelHandlerTable(this, getCode()));
  }

  void setStartBlock(Block block) {
    getFlowgraph().setStart(block);
  }

  void finishConversion()
    throws CompilationException
  {
    /*
     *  The spanning tree depth is only computed and checked when the
     *  converted bytecode length (including inlined methods) exceeds maxDepth.
     */

    JavaFlowgraph flowgraph = getFlowgraph();
    // By now bytecodeLength also includes the bytes added by each MethodInliner, since they
    // forward incrementBytecodeLength to their outer converter.
    flowgraph.recordCount(bytecodeLength, "byte");
    if ( bytecodeLength > maxDepth ) {
      int depth = flowgraph.computeTreeDepth();
      // Example: with maxDepth 1000 and 1500 converted bytes, a computed depth of 1200 throws
      // CompilerLimitExceeded, while a depth of 900 lets conversion continue.
      if ( depth > maxDepth ) {
      throw new CompilerLimitExceeded(new StringBuffer().append(
                           "control-flow graph spanning tree too deep: depth = ").
                           append(depth).append(", maxDepth = ").append(maxDepth).
                           toString());
      }
    }

    /*
     *  Optimize array initializations
     */

    ArrayInitializationSimplification.apply(flowgraph);

  }

  AssignableVariable getExceptionVariable() {
    return exceptionVariable;
  }

  Block getThrowNode() {
    // The block is built on first use and reused afterwards, so every throw without a catching
    // handler, including those from inlined code, targets this one block.
    if ( throwNode == null ) {
      throwNode = newBlock("thrower");
      throwNode.append(new Throw(getExceptionVariable()));
    }
    return throwNode;
  }

  void incrementBytecodeLength(int size) {
    bytecodeLength += size;
  }

  Block newBlock(String name) {
    return getFlowgraph().newBlock(name);
  }

  Block newBlock(String name, int pc) {
    return getFlowgraph().newBlock(name, pc);
  }

  AssignableVariable newVariable(String name) {
    return getFlowgraph().newVariable(name);
  }

  AssignableVariable newVariable(String name, int index) {
    return getFlowgraph().newVariable(name, index);
  }

  SSAVariable newSSAVariable(String name) {
    return getFlowgraph().newSSAVariable(name);
  }

  SSAVariable newSSAVariable(String name, int index) {
    return getFlowgraph().newSSAVariable(name, index);
  }


  JavaType[] getParameterTypes()
    throws MetaclassLoaderException
  {
    return (JavaType[]) getFlowgraph().getParameterTypes();
  }

  Block makeReturnBlock()
    throws MetaclassLoaderException
  {
    // Only one return block may be made per converter, because returnVariable must be unset on
    // entry.
    assert_(returnVariable == null);
    Block block = newBlock("return");
    Value[] values;
    // A void method returns an empty value array; otherwise the block returns the single result
    // variable, which the return sites assign.
    if ( getMethod().getReturnType().isVoidType() )
      values = new Value[0];
    else {
      returnVariable = newVariable("result");
      values = new Value[] { returnVariable };
    }
    block.append(new Return(values));
    return block;
  }

  ConstantPoolReference makePoolReference(int index) {
    // Top-level code refers directly to its definer's constant pool; inliners of methods from the
    // same class fall back to this.
    return DirectPoolReference.newPoolReference(getDefiner(), index);
  }

  private final AssignableVariable exceptionVariable;

  /**
   * Null until getThrowNode first needs it.
   */
  private Block throwNode = null;

  /**
   * Running total of converted bytes, fed by incrementBytecodeLength from this converter and from
   * nested inliners.
   */
  private int bytecodeLength = 0;

  private int maxDepth;

}
