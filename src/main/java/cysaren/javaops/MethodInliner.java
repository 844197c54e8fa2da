/*
 * Converts a called method's bytecode into the caller's flowgraph in place of the call. Each
 * factory method forwards to the outer converter, adding an optional name prefix, so all blocks
 * and variables end up in one flowgraph. The exception variable and bytecode count come from the
 * outer converter, and handlers nest inside the outer ones at the call's pc. At the end,
 * finishConversion makes the outer execution state jump into the inlined start block, continue in
 * the return block, and push the callee's result.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.IndirectPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 *  Class MethodInliner converts the bytecode of an inlined method
 *  into the flowgraph of the method that calls it.
 */

final class MethodInliner extends BytecodeConverter {

  static void inline(ExecutionState outerState,
                     BytecodeConverter outer,
                     int pc,
                     Method method,
                     Value[] args,
                     int threshold)
    throws CompilationException
  {
    JavaFlowgraph flowgraph = outer.getFlowgraph();
    // The timer label names the callee and the call's pc, for example "inlining Vector at 17" for
    // a constructor of a class named Vector.
    flowgraph.beginTimer(new StringBuffer().append("inlining ").append(
                             getMethodName(method)).append(" at ").append(pc).
                             toString());
    try {

      MethodInliner inliner
          = new MethodInliner(outerState, outer, pc, method, threshold);
      // endTimer runs in the finally block, so the timer is closed even if inlining fails.
      inliner.apply(args);
      
    } finally {
      flowgraph.endTimer();
    }

  }

  private MethodInliner(ExecutionState outerState,
                        BytecodeConverter outer,
                        int pc,
                        Method method,
                        int inliningThreshold)
    throws MetaclassLoaderException
  {
    super(outer.getFlowgraph(), method, inliningThreshold);
    this.outer = outer;
    this.outerState = outerState;
    if ( outer.getFlowgraph().debugNames ) {
      // With debug names on, a call at pc 17 gives the prefix "in17_", so a block named "return"
      // becomes "in17_return".
      prefix = new StringBuffer().append("in").append(pc).append("_").toString();
    }
    else {
      prefix = "";
    }
    // Null when the callee is in the same class as the caller; makePoolReference depends on this.
    selfReference = findReferenceToDefiner();
    setHandlerTable(new NestedHandlerTable(this, getCode(), outer.getHandlers(), pc));
  }

  void setStartBlock(Block block) {
    // The start block may be set only once; finishConversion asserts that it was set.
    assert_(startBlock == null);
    startBlock = block;
  }

  AssignableVariable getExceptionVariable() {
    return outer.getExceptionVariable();
  }

  Block getThrowNode() {
    /*
     *  Use the block of the catching handler, if any; otherwise the
     *  outer method's throw node.
     */
    Handler handler = getHandlers().getOuterCatchingHandler();
    // When no handler catches, the call goes to the outer converter, so nested inlining walks
    // outward until the top-level throw block.
    return handler == null ? outer.getThrowNode() : handler.getBlock();
  }

  void incrementBytecodeLength(int size) {
    outer.incrementBytecodeLength(size);
  }

  Block newBlock(String name) {
    // Prefixes stack through nesting: an inliner at pc 5 inside one at pc 17 names block "x" as
    // "in5_x", and the outer inliner turns it into "in17_in5_x".
    return outer.newBlock(new StringBuffer().append(prefix).append(name).
                          toString());
  }

  Block newBlock(String name, int pc) {
    return outer.newBlock(new StringBuffer().append(prefix).append(name).
                          toString(), pc);
  }

  AssignableVariable newVariable(String name) {
    return outer.newVariable(new StringBuffer().append(prefix).append(name).toString());
  }

  AssignableVariable newVariable(String name, int index) {
    return outer.newVariable(new StringBuffer().append(prefix).append(name).toString(), index);
  }

  SSAVariable newSSAVariable(String name) {
    return outer.newSSAVariable(new StringBuffer().append(prefix).append(name).toString());
  }

  SSAVariable newSSAVariable(String name, int index) {
    return outer.newSSAVariable(new StringBuffer().append(prefix).append(name).toString(), index);
  }

  JavaType[] getParameterTypes()
    throws MetaclassLoaderException
  {
    //
    //  Include "this" in the parameter list, if the called method
    //  is not a static method.
    //

    Method method = getMethod();
    // For an instance method, the defining class fills slot 0 as the receiver, so a method taking
    // (int, String) gets three entries.
    JavaType[] params = method.getParameterTypes(), types;
    int n = 0;
    if ( method.isStatic() )
      types = new JavaType[params.length];
    else {
      types = new JavaType[params.length + 1];
      types[n++] = method.getDefiningClass();
    }
    // Each declared parameter type is passed through promoteType before it is stored.
    for ( int i = 0;  i < params.length;  ++i )
      types[n++] = params[i].promoteType();
    return types;
  }

  Block makeReturnBlock()
    throws MetaclassLoaderException
  {
    assert_(returnVariable == null);
    // Unlike the top-level converter, no Return op is appended; the empty block is where the outer
    // state resumes after the inlined body.
    if ( ! getMethod().getReturnType().isVoidType() )
      returnVariable = newVariable("result");
    returnBlock = newBlock("return");
    return returnBlock;
  }

  void finishConversion()
    throws MetaclassLoaderException,
           VerificationException
  {
    assert_(startBlock != null);
    // The outer state's current block gets an edge into the inlined body's start.
    outerState.jump(startBlock);
    // If the callee's conversion never made a return block, one is made here so the outer state
    // always has a block to continue in.
    if ( returnBlock == null )
      outerState.block = makeReturnBlock();
    else
      outerState.block = returnBlock;

    //
    //  Push the result of the inlined call onto the outer state.
    //

    outerState.push(getMethod().getReturnType(), returnVariable);

  }

  private static String getMethodName(Method method) {
    if ( method.isConstructor() ) {
      String fullname = method.getDefiningClass().getName();
      int dot = fullname.lastIndexOf('.');
      // A constructor is named by its class's simple name: "java.util.Vector" gives "Vector", and
      // a name with no dot is kept as it is.
      return dot < 0 ? fullname : fullname.substring(dot + 1);
    }
    return method.getName();
  }

  private ConstantPoolReference findReferenceToDefiner()
    throws MetaclassLoaderException
  {
    Metaclass innerClass = getDefiner();
    Metaclass outerClass = outer.getDefiner();
    // The checks run in order: same class, then an entry in the outer class's constant pool, then
    // a superclass reference; if none applies, an internal error is thrown.
    if ( innerClass == outerClass )
      return null;
    int index = outerClass.getPoolIndex(innerClass);
    if ( index >= 0 )
      return outer.makePoolReference(index);
    if ( innerClass.isSupertype(outerClass) )
      return outer.makeSuperclassReference(innerClass);
    throw new InternalCompilerError(new StringBuffer().append("can't find reference to ").append(innerClass).append(" from ").append(outerClass).toString());
  }

  /**
   *  If the inlined method has another definer than the outer method,
   *  the reference to that definer, along with the constant pool index,
   *  forms an indirect reference to the pool entry.
   */
  ConstantPoolReference makePoolReference(int index)
    throws MetaclassLoaderException
  {
    // Example: if the callee is in another class found at pool index 12 of the caller, entry 5 of
    // the callee's pool is reached through a reference to entry 12.
    if ( selfReference == null )
      return outer.makePoolReference(index);
    else
      return IndirectPoolReference.newPoolReference(selfReference, index);
  }

  private final BytecodeConverter outer;
  private final ExecutionState outerState;
  private final ConstantPoolReference selfReference;

  /**
   *  Prefix for the names of blocks and variables created for the inlined
   *  method; empty unless debug names are enabled.
   */
  private final String prefix;

  private Block startBlock = null;

  private static final boolean longPrefixNames = false;
}
