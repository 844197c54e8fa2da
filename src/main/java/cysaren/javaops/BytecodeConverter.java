/*
 * Turns one method's bytecode into flowgraph blocks by interpreting it over a worklist. apply
 * first marks every pc where a block must start, copies the arguments into locals in a start block
 * and queues pc 0; drain then pops (pc, state) pairs and convertBlock walks instructions through
 * convertInstruction until one ends the block or reaches a marked pc. The fields pc and state are
 * shared by all instruction helpers as the current instruction and the block being filled, and
 * outside jsr only blockFor makes pc blocks, checking that all paths into a pc agree on stack
 * depth. Handler code is converted after the main walk, and each subroutine is converted once, at
 * its first jsr, with a nested drain.
 */
package cysaren.javaops;

import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.AssertionFailure;
import cysaren.compiler.CompilationException;
import cysaren.compiler.java.DependencyRecorder;
import cysaren.metajava.ArrayType;
import cysaren.metajava.Code;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.ReferenceType;
import cysaren.metajava.World;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Node;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.IntVector;
import cysaren.util.Vector;

/**
 *  Class BytecodeConverter translates the bytecode of one method into
 *  flowgraph blocks.  Every stack slot and local is an AssignableVariable,
 *  so the result is converted to SSA form afterwards.  The subclasses say
 *  where the blocks go: the top-level method (MethodConverter) or an
 *  inlined call (MethodInliner).
 */

abstract class BytecodeConverter {

  /**
   * Only stores references; the handler table comes later through setHandlerTable, and the work
   * arrays and top-level state are made in apply.
   */
  BytecodeConverter(JavaFlowgraph flowgraph, Method method, int inliningThreshold)
    throws MetaclassLoaderException
  {
    // The abstract factories must not be called here: the subclasses set up
    // what they need only after this constructor returns.
    this.flowgraph = flowgraph;
    this.method = method;
    this.definer = method.getDefiningClass();
    this.code = method.getCode();
    this.inliningThreshold = inliningThreshold;
  }

  private final JavaFlowgraph flowgraph;
  private final Method method;
  private final Metaclass definer;
  private final Code code;
  /**
   * Largest callee code length that may still be inlined; zero or less turns inlining off. Each
   * inlined call passes on this value less the callee's length, so 40 with a 15-byte callee leaves
   * 25 for the nested conversion.
   */
  private final int inliningThreshold;
  /**
   * Must be set before apply: pending, known, athrow and fillHandlers all read it.
   */
  private HandlerTable handlers;

  /** The variable a return copies its value to, and the block it jumps to. */
  AssignableVariable returnVariable = null;
  /**
   * Both start null. returnBlock is made by the first return instruction through makeReturnBlock;
   * a return with a value while returnVariable is null fails verification.
   */
  Block returnBlock = null;

  JavaFlowgraph getFlowgraph() { return flowgraph; }
  Method getMethod() { return method; }
  Metaclass getDefiner() { return definer; }
  Code getCode() { return code; }
  HandlerTable getHandlers() { return handlers; }
  void setHandlerTable(HandlerTable handlers) { this.handlers = handlers; }

  abstract void setStartBlock(Block block);
  abstract void finishConversion() throws CompilationException;
  abstract AssignableVariable getExceptionVariable();
  abstract Block getThrowNode();
  abstract void incrementBytecodeLength(int size);
  abstract Block newBlock(String name);
  abstract Block newBlock(String name, int pc);
  abstract AssignableVariable newVariable(String name);
  /**
   * Called throughout with the current pc as index.
   */
  abstract AssignableVariable newVariable(String name, int index);
  abstract SSAVariable newSSAVariable(String name);
  abstract SSAVariable newSSAVariable(String name, int index);
  abstract JavaType[] getParameterTypes() throws MetaclassLoaderException;
  abstract Block makeReturnBlock() throws MetaclassLoaderException;
  abstract ConstantPoolReference makePoolReference(int index) throws MetaclassLoaderException;

  /**
   * A reference to superclass's entry in the pool of a superclass, reached from the definer's own
   * class entry.
   */
  ConstantPoolReference makeSuperclassReference(Metaclass superclass)
    throws MetaclassLoaderException
  {
    return makePoolReference(definer.getPoolIndex(definer)).findSuperclassReference(superclass);
  }

  /**
   * AssertionFailure is thrown without a throws clause, so it is an unchecked exception.
   */
  final void assert_(boolean condition) {
    if ( ! condition )
      throw new AssertionFailure();
  }

  //==============================================================
  //   Driver
  //==============================================================

  /** Per pc: the block that starts there, its stack depth, and whether a block must start there. */
  private Block[] blocks;
  /**
   * entrySP[pc] is the stack depth of the first state that reached pc; every later path into pc
   * must match it. leaders is filled once by findLeaders before any block is converted.
   */
  private int[] entrySP;
  private boolean[] leaders;

  /** Pending (pc, state) pairs; the states are clones whose block is blocks[pc]. */
  private final IntVector workPCs = new IntVector();
  /**
   * Runs parallel to workPCs, entry for entry; both are used as a stack, so the latest queued
   * block is converted first.
   */
  private final Vector workStates = new Vector();

  /** Subroutines by start pc (Integer to SubroutineState). */
  private final Hashtable subroutines = new Hashtable();

  /**
   * The start block's state; fillHandlers clones it for every handler dispatch block.
   */
  private ExecutionState topState;

  /** The instruction being converted and the state it works on. */
  private int pc;
  /**
   * Ops go to state.block, which endBlock moves on; pc also names the instruction in block names
   * and error messages.
   */
  private ExecutionState state;

  /**
   * Converts the method with args as the values of its parameters (the receiver first).
   */
  void apply(Value[] args)
    throws CompilationException
  {
    int length = code.getCodeLength();
    incrementBytecodeLength(length);
    // enterMethod is matched by leaveMethod in the finally below, so the method is left even when
    // conversion throws; finishConversion runs only after that.
    flowgraph.enterMethod(method);
    try {
      // All three arrays are indexed directly by pc, so entries for pcs inside an instruction stay
      // unused.
      blocks = new Block[length];
      entrySP = new int[length];
      leaders = new boolean[length];
      // Must come before the first blockFor, because convertBlock reads leaders to decide where a
      // block ends.
      findLeaders();

      Block start = newBlock("start");
      setStartBlock(start);
      topState = new TopLevelState(this, start, code.getMaxStack(), code.getMaxLocals());
      JavaType[] types = getParameterTypes();
      // slot counts local slots while i counts parameters; types and args are indexed together, so
      // types must list the receiver whenever args does. For (long, int) the long goes to slot 0,
      // slot 1 is marked as its second part and the int goes to slot 2.
      int slot = 0;
      for ( int i = 0;  i < types.length;  ++i ) {
        topState.copy(topState.getLocal(slot++), args[i]);
        if ( types[i].vmWords() == 2 )
          topState.append(new SetSecondPart(topState.getLocal(slot++),
                                            SecondPartType.forType(types[i])));
      }
      // The block for pc 0 is made and queued like any other branch target.
      topState.append(new Goto(blockFor(0, topState)));
      // Converts everything reachable from pc 0; handler code follows in fillHandlers.
      drain(0);
      fillHandlers();
    } finally {
      flowgraph.leaveMethod(method);
    }
    finishConversion();
  }

  /**
   * The block for pc, made (and queued for conversion with a copy of state) on first use. All
   * paths into pc must agree on the stack depth.
   */
  private Block blockFor(int target, ExecutionState from)
    throws VerificationException
  {
    // The message names the branching instruction through the shared pc field.
    if ( target < 0 || target >= blocks.length )
      throw new VerificationException("branch to " + target + " outside code at pc " + pc);
    Block block = blocks[target];
    // On first use the queued state is a clone bound to the new block, so ops the caller later
    // appends to from do not reach it. A conditional branch calls this for target and
    // fall-through, giving each its own clone at the same depth.
    if ( block == null ) {
      block = newBlock("pc_", target);
      blocks[target] = block;
      entrySP[target] = from.getStackDepth();
      workPCs.add(target);
      workStates.add(from.clone(block));
    }
    else if ( entrySP[target] != from.getStackDepth() )
      throw new VerificationException("stack depth " + from.getStackDepth() + " at pc " + pc
                                      + " does not match depth " + entrySP[target] + " at pc " + target);
    return block;
  }

  /** Converts queued blocks until only the first mark entries are left. */
  private void drain(int mark)
    throws CompilationException
  {
    // jsr passes the queue size from before it adds the subroutine, so only the subroutine and
    // what it queues are converted there, while earlier entries wait for the outer drain.
    while ( workPCs.size() > mark ) {
      int last = workPCs.size() - 1;
      int start = workPCs.get(last);
      ExecutionState s = (ExecutionState) workStates.get(last);
      workPCs.removeElementAt(last);
      workStates.removeElementAt(last);
      convertBlock(start, s);
    }
  }

  private void convertBlock(int start, ExecutionState s)
    throws CompilationException
  {
    // Sets the shared fields that convertInstruction and its helpers work on.
    state = s;
    pc = start;
    for (;;) {
      int next = convertInstruction();
      // A negative result means the instruction already ended the block with a branch, return,
      // throw or ret.
      if ( next < 0 )
        return;
      if ( next >= blocks.length )
        throw new VerificationException("control falls off the end of the code at pc " + pc);
      // A leader starts its own block, so straight-line code enters it through an explicit Goto;
      // blockFor queues the leader if new and checks its depth.
      if ( leaders[next] ) {
        state.append(new Goto(blockFor(next, state)));
        return;
      }
      pc = next;
    }
  }

  /**
   * Fills each handler's dispatch block: test the exception's class (unless the handler catches
   * everything), pass others to the next handler out, and enter the handler code with the
   * exception as the only stack value.
   */
  private void fillHandlers()
    throws CompilationException
  {
    // Handlers may share a dispatch block; put returns the earlier handler for a repeated block,
    // which is then filled only once.
    Hashtable filled = new Hashtable();
    for ( Enumeration e = handlers.enumerateHandlers();  e.hasMoreElements(); ) {
      CatchingHandler h = (CatchingHandler) e.nextElement();
      Block block = h.getBlock();
      if ( filled.put(block, h) != null )
        continue;
      ExecutionState s = topState.clone(block);
      s.reset(block);
      // A class test sends instances to the caught block, which pushes the exception cast to the
      // handler's class, and all others to the next handler in the chain, or to the outer handler
      // after the last.
      if ( ! h.catchesAllExceptions() ) {
        Metaclass type = h.getException(definer);
        Block caught = newBlock(block.getName() + "_caught");
        Block other = newBlock(block.getName() + "_other");
        block.append(new IfInstanceOf(getExceptionVariable(), type,
                                      makePoolReference(h.getExceptionIndex()), caught, other));
        Handler next = h.getNext() != null ? h.getNext() : handlers.getOuterHandler();
        next.handleException(other);
        s.block = caught;
        s.append(new Cast(s.push(), type, getExceptionVariable()));
      }
      else
        s.push(getExceptionVariable());
      // pc is set so blockFor's messages name the handler pc; if ordinary flow already reached
      // that pc with another stack depth, blockFor raises a verification error. Each handler's
      // code is drained before the next handler is filled.
      pc = h.getHandlerPC();
      s.append(new Goto(blockFor(pc, s)));
      drain(0);
    }
  }

  //==============================================================
  //   Instruction lengths and leaders
  //==============================================================

  /**
   * The length of the instruction at pc, or -1 for an opcode that cannot be converted.
   */
  static int instructionLength(Code code, int pc) {
    // Fixed-length opcodes are grouped by size; the rest are wide, the two switches, or
    // unsupported.
    int op = code.getBytecodeU1(pc);
    if ( op <= 15 || (op >= 26 && op <= 53) || (op >= 59 && op <= 131)
         || (op >= 133 && op <= 152) || (op >= 172 && op <= 177)
         || op == 190 || op == 191 || op == 194 || op == 195 )
      return 1;
    if ( op == 16 || op == 18 || (op >= 21 && op <= 25) || (op >= 54 && op <= 58)
         || op == 169 || op == 188 )
      return 2;
    if ( op == 17 || op == 19 || op == 20 || op == 132 || (op >= 153 && op <= 168)
         || (op >= 178 && op <= 184) || op == 187 || op == 189 || op == 192 || op == 193
         || op == 198 || op == 199 )
      return 3;
    if ( op == 197 )
      return 4;
    if ( op == 185 || op == 200 || op == 201 )
      return 5;
    // wide is 6 bytes around iinc (132), which carries a two-byte index and a two-byte constant,
    // and 4 bytes around the others.
    if ( op == 196 )
      return code.getBytecodeU1(pc + 1) == 132 ? 6 : 4;
    // Switch operands start at p, the first multiple of four after pc: pc 5 gives p = 8, with
    // padding at 6 and 7.
    int p = (pc + 4) & ~3;
    if ( op == 170 )
      return p + 12 + 4 * (code.getBytecodeI4(p + 8) - code.getBytecodeI4(p + 4) + 1) - pc;
    if ( op == 171 )
      return p + 8 + 8 * code.getBytecodeI4(p + 4) - pc;
    return -1;
  }

  /**
   * True if every instruction of code can be converted; the inliner takes only such methods.
   */
  static boolean canConvert(Code code) {
    // Steps from instruction to instruction; empty code counts as convertible.
    for ( int pc = 0, n = code.getCodeLength();  pc < n; ) {
      int length = instructionLength(code, pc);
      if ( length <= 0 )
        return false;
      pc += length;
    }
    return true;
  }

  /**
   * Marks branch targets, the instructions after branches, jsr return points and handler entries.
   */
  private void findLeaders()
    throws CompilationException
  {
    // Branch offsets are relative to the branching instruction's own pc.
    leaders[0] = true;
    for ( int pc = 0, n = blocks.length;  pc < n; ) {
      int op = code.getBytecodeU1(pc);
      int length = instructionLength(code, pc);
      if ( length <= 0 )
        throw new CompilationException("unsupported opcode " + op + " at pc " + pc
                                       + " in " + method.getName());
      // Two-byte offsets serve the conditional branches, goto, jsr, ifnull and ifnonnull;
      // four-byte ones serve goto_w and jsr_w.
      if ( (op >= 153 && op <= 168) || op == 198 || op == 199 )
        markLeader(pc + code.getBytecodeI2(pc + 1));
      else if ( op == 200 || op == 201 )
        markLeader(pc + code.getBytecodeI4(pc + 1));
      else if ( op == 170 || op == 171 ) {
        int p = (pc + 4) & ~3;
        // The default target comes first; tableswitch offsets follow every four bytes from p+12,
        // and lookupswitch offsets are the second half of each eight-byte pair, also from p+12.
        markLeader(pc + code.getBytecodeI4(p));
        if ( op == 170 )
          for ( int i = p + 12;  i < pc + length;  i += 4 )
            markLeader(pc + code.getBytecodeI4(i));
        else
          for ( int i = p + 12;  i < pc + length;  i += 8 )
            markLeader(pc + code.getBytecodeI4(i));
      }
      // The instruction after any branch, switch, return, ret, jsr or athrow starts a block, which
      // gives jsr its return point; a final instruction has no successor to mark.
      if ( ((op >= 153 && op <= 177) || (op >= 198 && op <= 201) || op == 191)
           && pc + length < n )
        leaders[pc + length] = true;
      pc += length;
    }
    // Handler entries are leaders too, since fillHandlers jumps to them.
    cysaren.metajava.ExceptionHandler[] eh = code.getExceptionHandlers();
    for ( int i = 0;  i < eh.length;  ++i )
      markLeader(eh[i].getHandlerPC());
  }

  private void markLeader(int target)
    throws VerificationException
  {
    // Targets outside the code are rejected here, before conversion starts.
    if ( target < 0 || target >= leaders.length )
      throw new VerificationException("branch to " + target + " outside code");
    leaders[target] = true;
  }

  //==============================================================
  //   Helpers for the instructions
  //==============================================================

  private World getWorld() {
    return definer.getWorld();
  }

  private DependencyRecorder getDependencies() {
    return flowgraph.getDependencies();
  }

  /**
   * A null check at pc 12, for example, continues in a block named pc_12_nonnull.
   */
  private Block newBlockHere(String suffix) {
    return newBlock("pc_" + pc + "_" + suffix);
  }

  private void append(cysaren.ssakit.Op op) {
    state.append(op);
  }

  /** Ends the block with branch and continues in next. */
  private void endBlock(BranchOp branch, Block next) {
    // Afterwards ops go to next, so each check splits the current block and conversion carries on
    // in its success block.
    state.append(branch);
    state.block = next;
  }

  /** Where an op at this pc sends the exception it raises. */
  private Node pending() {
    // Ops that can raise exceptions themselves, such as New and InvokeOp, take this node from the
    // handler table for pc.
    return handlers.getPendingExceptionNode(pc);
  }

  /** A block that raises a new exception of the named class at this pc. */
  private Block known(String label, String className)
    throws MetaclassLoaderException
  {
    // The class is found through the definer, and the handler covering pc supplies the block.
    return handlers.getHandler(pc).knownExceptionBlock(label, definer.findClass(className));
  }

  private void nullCheck(Value value)
    throws MetaclassLoaderException
  {
    // Null goes to the block raising NullPointerException; otherwise conversion continues in a
    // fresh nonnull block.
    Block ok = newBlockHere("nonnull");
    endBlock(new IfRefEqualNull(value, known("npe", "java.lang.NullPointerException"), ok), ok);
  }

  /** Ends the block in a two-way branch to target and to the next instruction. */
  private int branch(BranchOp op) {
    // Always returns -1 so convertBlock stops; the branch's targets came from blockFor and are
    // already queued.
    state.append(op);
    return -1;
  }

  /**
   * Inserts a test that initializes c, unless c is known to be initialized here.
   */
  private void initialize(Metaclass c, ConstantPoolReference ref)
    throws MetaclassLoaderException
  {
    // No test when c is the definer or one of its supertypes, or does not require deferred
    // resolution. Otherwise InitializeClass continues in a fresh block or sends its exception to
    // pending().
    if ( c == definer || c.isSupertype(definer) || ! c.requiresDeferredResolution() )
      return;
    Block ok = newBlockHere("initialized");
    endBlock(new InitializeClass(c, ref, ok, pending()), ok);
  }

  private Value popTyped(int t)
    throws VerificationException
  {
    // t follows the load and store opcode order: 0 int, 1 long, 2 float, 3 double, anything else a
    // reference.
    switch ( t ) {
    case 0: return state.popInt();
    case 1: return state.popLong();
    case 2: return state.popFloat();
    case 3: return state.popDouble();
    default: return state.popRef();
    }
  }

  private void finishPush(int t)
    throws VerificationException
  {
    // A long or double takes two stack words; the caller's op fills the first and this pushes the
    // second.
    if ( t == 1 )
      state.pushLongPart2();
    else if ( t == 3 )
      state.pushDoublePart2();
  }

  private void load(int t, int n)
    throws VerificationException
  {
    // Two-word loads first check that local n+1 still holds the second part written by store or by
    // apply's parameter copy.
    Variable local = state.getLocal(n);
    switch ( t ) {
    case 0: state.pushInt(local); break;
    case 1:
      append(new VerifySecondPart(state.getLocal(n + 1), SecondPartType.LONG));
      state.pushLong(local);
      break;
    case 2: state.pushFloat(local); break;
    case 3:
      append(new VerifySecondPart(state.getLocal(n + 1), SecondPartType.DOUBLE));
      state.pushDouble(local);
      break;
    default: state.pushRef(local); break;
    }
  }

  private void store(int t, int n)
    throws VerificationException
  {
    // Two-word stores mark local n+1 as the second part, which a later load of local n checks.
    state.copy(state.getLocal(n), popTyped(t));
    if ( t == 1 || t == 3 )
      append(new SetSecondPart(state.getLocal(n + 1),
                               t == 1 ? SecondPartType.LONG : SecondPartType.DOUBLE));
  }

  /** Pushes an array element: null check, bounds check, load. */
  private void arrayLoad(int t, JavaType baseType)
    throws CompilationException
  {
    // The index is on top, so it is popped before the array.
    Value index = state.popInt();
    Value array = state.popRef();
    arrayCheck(array, index);
    append(new ArrayLoad(state.push(), array, index, baseType));
    finishPush(t);
  }

  private void arrayCheck(Value array, Value index)
    throws CompilationException
  {
    nullCheck(array);
    // The length goes into a fresh variable for this pc; IfIntInBounds compares the index with it
    // and sends out-of-range indexes to the ArrayIndexOutOfBoundsException block.
    Variable length = newVariable("length", pc);
    append(new ArrayLength(length, array));
    Block ok = newBlockHere("inbounds");
    endBlock(new IfIntInBounds(index, length, ok,
                               known("bounds", "java.lang.ArrayIndexOutOfBoundsException")), ok);
  }

  private void arrayStore(int t)
    throws CompilationException
  {
    // The value is on top, above the index and the array.
    Value value = popTyped(t);
    Value index = state.popInt();
    Value array = state.popRef();
    arrayCheck(array, index);
    // Only t 4 needs this; null jumps straight to the store, and the element class is read from
    // the array at run time.
    if ( t == 4 ) {
      // A non-null reference must be an instance of the array's element class.
      Block store = newBlockHere("store");
      Block check = newBlockHere("storecheck");
      endBlock(new IfRefEqualNull(value, store, check), check);
      Variable elementClass = newVariable("elementclass", pc);
      append(new GetArrayElementClass(elementClass, array));
      endBlock(new IfInstanceOfDynamic(value, elementClass, store,
                                       known("arraystore", "java.lang.ArrayStoreException")), store);
    }
    append(new ArrayStore(array, index, value));
  }

  /**
   * Replaces the top n words by pattern, whose entries index the old words from the deepest.
   */
  private void shuffle(int n, int[] pattern)
    throws VerificationException
  {
    // The pops fill temps from the top down, so temps[0] is the deepest word. For dup_x1, n 2 and
    // pattern {1, 0, 1} turn ..., v1, v2 into ..., v2, v1, v2; the fresh variables let one word be
    // pushed twice.
    Variable[] temps = new Variable[n];
    for ( int i = n - 1;  i >= 0;  --i ) {
      temps[i] = newVariable("dup", pc);
      state.copy(temps[i], state.pop());
    }
    for ( int i = 0;  i < pattern.length;  ++i )
      state.push(temps[pattern[i]]);
  }

  private void verifySingleWords(int n)
    throws VerificationException
  {
    // One VerifySingleWord for each of state.index(0) to state.index(n - 1); dup_x1, dup_x2 and
    // swap use it to require single words before moving them.
    for ( int i = 0;  i < n;  ++i )
      append(new VerifySingleWord(state.index(i)));
  }

  private void ldc(int index)
    throws CompilationException
  {
    // The tag picks an int, float, long, double or string constant; long and double also push
    // their second word, a string keeps a pool reference, and any other tag is a compilation
    // error.
    switch ( definer.getConstantTag(index) ) {
    case 3: append(new LoadIntConstant(state.push(), definer.getConstantInt(index))); break;
    case 4: append(new LoadFloatConstant(state.push(), definer.getConstantFloat(index))); break;
    case 5:
      append(new LoadLongConstant(state.push(), definer.getConstantLong(index)));
      state.pushLongPart2();
      break;
    case 6:
      append(new LoadDoubleConstant(state.push(), definer.getConstantDouble(index)));
      state.pushDoublePart2();
      break;
    case 8:
      append(new LoadStringConstant(state.push(), definer.getConstantString(index),
                                    makePoolReference(index)));
      break;
    default:
      throw new CompilationException("unsupported constant (tag " + definer.getConstantTag(index)
                                     + ") at pc " + pc + " in " + method.getName());
    }
  }

  /**
   * An fcmp, dcmp or lcmp: fused with a following if into one test, otherwise its -1, 0 or 1 is
   * made with tests.  kind is IfCompare's LONG_EQUAL, FLOAT_EQUAL or DOUBLE_EQUAL; nanIsLess
   * tells fcmpl and dcmpl from fcmpg and dcmpg.
   */
  private int compare(int kind, int t, boolean nanIsLess)
    throws CompilationException
  {
    // b is on top and popped first; both are gone before the fused test, so its targets see the
    // stack the if leaves.
    Value b = popTyped(t);
    Value a = popTyped(t);
    int next = pc + 1;
    int op = next < blocks.length ? code.getBytecodeU1(next) : -1;
    // lt, le, gt and ge are taken to be the four IfCompare kinds after kind, in that order.
    int eq = kind, lt = kind + 1, le = kind + 2, gt = kind + 3, ge = kind + 4;
    boolean isLong = t == 1;
    // Fusing needs a following if that starts no block; the fused test replaces that if, whose
    // fall-through is next + 3.
    if ( op >= 153 && op <= 158 && ! leaders[next] ) {
      Block target = blockFor(next + code.getBytecodeI2(next + 1), state);
      Block fall = blockFor(next + 3, state);
      switch ( op ) {
      case 153: return branch(new IfCompare(eq, a, b, target, fall));
      case 154: return branch(new IfCompare(eq, a, b, fall, target));
      case 155: // lt
        // Under nanIsLess NaN compares as -1, so iflt must be taken: ge is false on NaN, and with
        // targets swapped that reaches target. Otherwise NaN gives 1, and lt, false on NaN, falls
        // through.
        if ( isLong || ! nanIsLess ) return branch(new IfCompare(lt, a, b, target, fall));
        return branch(new IfCompare(ge, a, b, fall, target));
      // Under nanIsLess NaN must fall through, as ge itself does on NaN; otherwise NaN gives 1 and
      // the swapped lt test, false on NaN, takes target.
      case 156: // ge
        if ( isLong ) return branch(new IfCompare(lt, a, b, fall, target));
        if ( nanIsLess ) return branch(new IfCompare(ge, a, b, target, fall));
        return branch(new IfCompare(lt, a, b, fall, target));
      // Under nanIsLess NaN must fall through, as gt does on NaN; otherwise the swapped le test,
      // false on NaN, takes target.
      case 157: // gt
        if ( isLong ) return branch(new IfCompare(le, a, b, fall, target));
        if ( nanIsLess ) return branch(new IfCompare(gt, a, b, target, fall));
        return branch(new IfCompare(le, a, b, fall, target));
      // Under nanIsLess NaN must be taken, which the swapped gt test does; otherwise le is false
      // on NaN and falls through.
      default: // le
        if ( isLong || ! nanIsLess ) return branch(new IfCompare(le, a, b, target, fall));
        return branch(new IfCompare(gt, a, b, fall, target));
      }
    }
    // r := a == b ? 0 : a < b ? -1 : 1, with NaN giving -1 or 1.
    Variable r = state.push();
    Block equal = newBlockHere("equal"), notEqual = newBlockHere("notequal");
    Block less = newBlockHere("less"), greater = newBlockHere("greater");
    Block join = newBlockHere("compared");
    // After eq fails, fcmpl and dcmpl test gt so NaN reaches less as -1, while fcmpg, dcmpg and
    // lcmp test lt so NaN reaches greater as 1.
    endBlock(new IfCompare(eq, a, b, equal, notEqual), notEqual);
    if ( isLong || ! nanIsLess )
      endBlock(new IfCompare(lt, a, b, less, greater), less);
    else
      endBlock(new IfCompare(gt, a, b, greater, less), less);
    equal.append(new LoadIntConstant(r, 0));
    equal.append(new Goto(join));
    less.append(new LoadIntConstant(r, -1));
    less.append(new Goto(join));
    greater.append(new LoadIntConstant(r, 1));
    greater.append(new Goto(join));
    state.block = join;
    // Conversion continues in join, so the next pc is returned rather than -1.
    return next;
  }

  /**
   * The two ways javac and ecj write !v: "ifne L; iconst_1; goto E; L: iconst_0; E:" and
   * "ifeq L; iconst_0; goto E; L: iconst_1; E:".  Returns the pc of E, or -1.  Other paths into
   * the constants still convert them on their own.
   */
  private int complementEnd(int op) {
    // Checks the layout from pc: offset 7 to L, a constant at pc+3, goto (167) at pc+4 with offset
    // 4 to E, the other constant at pc+7. Opcodes 3 and 4 push 0 and 1, as case 2..8 below loads
    // op - 3; E = pc+8 must lie inside the code.
    int p = pc;
    if ( p + 8 >= blocks.length || code.getBytecodeI2(p + 1) != 7
         || code.getBytecodeU1(p + 4) != 167 || code.getBytecodeI2(p + 5) != 4 )
      return -1;
    int first = code.getBytecodeU1(p + 3), second = code.getBytecodeU1(p + 7);
    if ( (op == 154 && first == 4 && second == 3) || (op == 153 && first == 3 && second == 4) )
      return p + 8;
    return -1;
  }

  //==============================================================
  //   The instructions
  //==============================================================

  /**
   * Converts the instruction at pc into state's block. Returns the pc of the next instruction,
   * or -1 if the instruction ends the block.
   */
  private int convertInstruction()
    throws CompilationException
  {
    int op = code.getBytecodeU1(pc);
    int next = pc + instructionLength(code, pc);
    World world = getWorld();
    switch ( op ) {
    case 0: // nop
      return next;
    case 1: // aconst_null
      append(new LoadNullConstant(state.push()));
      return next;
    case 2: case 3: case 4: case 5: case 6: case 7: case 8: // iconst_m1 .. iconst_5
      // op - 3 maps 2..8 to -1..5.
      append(new LoadIntConstant(state.push(), op - 3));
      return next;
    case 9: case 10: // lconst
      // op - 9 gives 0 or 1; op - 11 below gives 0, 1 or 2, and op - 14 gives 0 or 1.
      append(new LoadLongConstant(state.push(), op - 9));
      state.pushLongPart2();
      return next;
    case 11: case 12: case 13: // fconst
      append(new LoadFloatConstant(state.push(), op - 11));
      return next;
    case 14: case 15: // dconst
      append(new LoadDoubleConstant(state.push(), op - 14));
      state.pushDoublePart2();
      return next;
    case 16: // bipush
      append(new LoadIntConstant(state.push(), code.getBytecodeI1(pc + 1)));
      return next;
    case 17: // sipush
      append(new LoadIntConstant(state.push(), code.getBytecodeI2(pc + 1)));
      return next;
    case 18: // ldc
      ldc(code.getBytecodeU1(pc + 1));
      return next;
    case 19: case 20: // ldc_w, ldc2_w
      ldc(code.getBytecodeU2(pc + 1));
      return next;
    case 21: case 22: case 23: case 24: case 25: // iload .. aload
      load(op - 21, code.getBytecodeU1(pc + 1));
      return next;
    case 54: case 55: case 56: case 57: case 58: // istore .. astore
      store(op - 54, code.getBytecodeU1(pc + 1));
      return next;
    case 46: arrayLoad(0, world.INT); return next;
    case 47: arrayLoad(1, world.LONG); return next;
    case 48: arrayLoad(2, world.FLOAT); return next;
    case 49: arrayLoad(3, world.DOUBLE); return next;
    // Reference element loads use the world's null type as base type; byte, char and short loads
    // below read INT elements.
    case 50: arrayLoad(4, world.getNullType()); return next;
    case 51: case 52: case 53: arrayLoad(0, world.INT); return next; // baload, caload, saload
    case 79: case 80: case 81: case 82: case 83: // iastore .. aastore
      // op - 79 maps iastore..aastore to type codes 0..4; byte, char and short stores use the int
      // code.
      arrayStore(op - 79);
      return next;
    case 84: case 85: case 86: // bastore, castore, sastore
      arrayStore(0);
      return next;
    case 87: // pop
      append(new VerifySingleWord(state.pop()));
      return next;
    case 88: // pop2: two single words or one double word
      state.pop();
      state.pop();
      return next;
    case 89: { // dup
      // Pushes the same variable again, not a copy, after checking it is a single word.
      Variable top = state.top();
      append(new VerifySingleWord(top));
      state.push(top);
      return next;
    }
    case 90: verifySingleWords(2); shuffle(2, new int[] { 1, 0, 1 }); return next; // dup_x1
    case 91: verifySingleWords(1); shuffle(3, new int[] { 2, 0, 1, 2 }); return next; // dup_x2
    case 92: shuffle(2, new int[] { 0, 1, 0, 1 }); return next; // dup2
    case 93: shuffle(3, new int[] { 1, 2, 0, 1, 2 }); return next; // dup2_x1
    case 94: shuffle(4, new int[] { 2, 3, 0, 1, 2, 3 }); return next; // dup2_x2
    case 95: verifySingleWords(2); shuffle(2, new int[] { 1, 0 }); return next; // swap
    case 132: { // iinc
      // Adds the signed byte constant to the local in place, leaving the stack untouched.
      Variable local = state.getLocal(code.getBytecodeU1(pc + 1));
      Variable delta = newVariable("increment", pc);
      append(new LoadIntConstant(delta, code.getBytecodeI1(pc + 2)));
      append(new AddInt(local, local, delta));
      return next;
    }
    case 148: return compare(IfCompare.LONG_EQUAL, 1, true); // lcmp
    case 149: return compare(IfCompare.FLOAT_EQUAL, 2, true); // fcmpl
    case 150: return compare(IfCompare.FLOAT_EQUAL, 2, false); // fcmpg
    case 151: return compare(IfCompare.DOUBLE_EQUAL, 3, true); // dcmpl
    case 152: return compare(IfCompare.DOUBLE_EQUAL, 3, false); // dcmpg
    case 153: case 154: { // ifeq, ifne
      Value v = state.popInt();
      // A recognised complement idiom becomes one pushed ComplementBoolean and a jump to E, so the
      // two constant paths are not reached from here.
      int end = complementEnd(op);
      if ( end >= 0 ) {
        append(new ComplementBoolean(state.push(), v));
        state.append(new Goto(blockFor(end, state)));
        return -1;
      }
      // ifeq takes target on zero; ifne is the same test with targets swapped.
      Block target = blockFor(pc + code.getBytecodeI2(pc + 1), state), fall = blockFor(next, state);
      return branch(op == 153 ? new IfIntEqualZero(v, target, fall) : new IfIntEqualZero(v, fall, target));
    }
    case 155: case 156: { // iflt, ifge
      Value v = state.popInt();
      Block target = blockFor(pc + code.getBytecodeI2(pc + 1), state), fall = blockFor(next, state);
      return branch(op == 155 ? new IfIntLessThanZero(v, target, fall) : new IfIntLessThanZero(v, fall, target));
    }
    case 157: case 158: { // ifgt, ifle
      Value v = state.popInt();
      Block target = blockFor(pc + code.getBytecodeI2(pc + 1), state), fall = blockFor(next, state);
      // ifle takes target when v <= 0; ifgt is the same test with targets swapped.
      return branch(op == 158 ? new IfZero(IfZero.INT_LESS_THAN_OR_EQUAL, v, target, fall)
                    : new IfZero(IfZero.INT_LESS_THAN_OR_EQUAL, v, fall, target));
    }
    case 159: case 160: case 161: case 162: case 163: case 164: { // if_icmpeq .. if_icmple
      // b is on top and popped first. if_icmpge is less-than with targets swapped, and if_icmpgt
      // is less-or-equal swapped.
      Value b = state.popInt(), a = state.popInt();
      Block target = blockFor(pc + code.getBytecodeI2(pc + 1), state), fall = blockFor(next, state);
      switch ( op ) {
      case 159: return branch(new IfCompare(IfCompare.INT_EQUAL, a, b, target, fall));
      case 160: return branch(new IfCompare(IfCompare.INT_EQUAL, a, b, fall, target));
      case 161: return branch(new IfIntLessThan(a, b, target, fall));
      case 162: return branch(new IfIntLessThan(a, b, fall, target));
      case 163: return branch(new IfCompare(IfCompare.INT_LESS_THAN_OR_EQUAL, a, b, fall, target));
      default: return branch(new IfCompare(IfCompare.INT_LESS_THAN_OR_EQUAL, a, b, target, fall));
      }
    }
    case 165: case 166: { // if_acmpeq, if_acmpne
      Value b = state.popRef(), a = state.popRef();
      Block target = blockFor(pc + code.getBytecodeI2(pc + 1), state), fall = blockFor(next, state);
      return branch(op == 165 ? new IfCompare(IfCompare.REF_EQUAL, a, b, target, fall)
                    : new IfCompare(IfCompare.REF_EQUAL, a, b, fall, target));
    }
    case 198: case 199: { // ifnull, ifnonnull
      Value v = state.popRef();
      Block target = blockFor(pc + code.getBytecodeI2(pc + 1), state), fall = blockFor(next, state);
      return branch(op == 198 ? new IfRefEqualNull(v, target, fall) : new IfRefEqualNull(v, fall, target));
    }
    case 167: // goto
      return branch(new Goto(blockFor(pc + code.getBytecodeI2(pc + 1), state)));
    case 200: // goto_w
      return branch(new Goto(blockFor(pc + code.getBytecodeI4(pc + 1), state)));
    case 168: // jsr
      return jsr(pc + code.getBytecodeI2(pc + 1), next);
    case 201: // jsr_w
      return jsr(pc + code.getBytecodeI4(pc + 1), next);
    case 169: // ret
      return ret(code.getBytecodeU1(pc + 1));
    case 170: { // tableswitch
      int p = (pc + 4) & ~3;
      Value selector = state.popInt();
      int lo = code.getBytecodeI4(p + 4), hi = code.getBytecodeI4(p + 8);
      // targets[i] is taken when the selector is lo + i; the default offset is at p.
      Node[] targets = new Node[hi - lo + 1];
      for ( int i = 0;  i < targets.length;  ++i )
        targets[i] = blockFor(pc + code.getBytecodeI4(p + 12 + 4 * i), state);
      return branch(new TableSwitch(selector, lo, targets, blockFor(pc + code.getBytecodeI4(p), state)));
    }
    case 171: { // lookupswitch
      int p = (pc + 4) & ~3;
      Value selector = state.popInt();
      // Each eight-byte pair holds its match value at p+8 and its offset at p+12, counted from the
      // pair's start.
      int[] values = new int[code.getBytecodeI4(p + 4)];
      Node[] targets = new Node[values.length];
      for ( int i = 0;  i < values.length;  ++i ) {
        values[i] = code.getBytecodeI4(p + 8 + 8 * i);
        targets[i] = blockFor(pc + code.getBytecodeI4(p + 12 + 8 * i), state);
      }
      return branch(new LookupSwitch(selector, values, targets, blockFor(pc + code.getBytecodeI4(p), state)));
    }
    case 172: case 173: case 174: case 175: case 176: case 177: { // ireturn .. return
      // op - 172 maps ireturn..areturn to type codes 0..4; plain return pops nothing. A value
      // return copies into returnVariable, and every return jumps to the one returnBlock.
      Value v = op == 177 ? null : popTyped(op - 172);
      if ( returnBlock == null )
        returnBlock = makeReturnBlock();
      if ( v != null ) {
        if ( returnVariable == null )
          throw new VerificationException("value returned from void method at pc " + pc);
        state.copy(returnVariable, v);
      }
      return branch(new Goto(returnBlock));
    }
    case 178: case 179: case 180: case 181: // getstatic .. putfield
      field(op, code.getBytecodeU2(pc + 1));
      return next;
    case 182: case 183: case 184: case 185: // invokevirtual .. invokeinterface
      invoke(op, code.getBytecodeU2(pc + 1));
      return next;
    case 187: { // new
      int index = code.getBytecodeU2(pc + 1);
      Metaclass c = (Metaclass) definer.getConstantClass(index);
      getDependencies().useSignature(c);
      Variable result = newVariable("new", pc);
      Block ok = newBlockHere("new");
      // The object is pushed after endBlock, so it belongs to the ok block where conversion
      // continues; New's exceptions go to pending().
      endBlock(new New(result, c, makePoolReference(index), ok, pending()), ok);
      state.push(result);
      return next;
    }
    case 188: // newarray
      // The operand byte names the primitive element type, and there is no pool entry, so the
      // reference is null.
      newArray(world.getArrayTypeForPrimitive(code.getBytecodeU1(pc + 1)), null);
      return next;
    case 189: { // anewarray
      int index = code.getBytecodeU2(pc + 1);
      newArray(definer.getConstantClass(index).getArrayType(), makePoolReference(index));
      return next;
    }
    case 197: { // multianewarray
      int index = code.getBytecodeU2(pc + 1);
      Value[] dimensions = new Value[code.getBytecodeU1(pc + 3)];
      // Popping from the top fills the array backwards, so dimensions[0] is the first-pushed,
      // outermost count.
      for ( int i = dimensions.length - 1;  i >= 0;  --i )
        dimensions[i] = state.popInt();
      Variable result = newVariable("newarray", pc);
      Block ok = newBlockHere("newarray");
      endBlock(new MultiNewArray(result, (ArrayType) definer.getConstantClass(index),
                                 makePoolReference(index), dimensions, ok, pending()), ok);
      state.push(result);
      return next;
    }
    case 190: { // arraylength
      Value array = state.popRef();
      nullCheck(array);
      append(new ArrayLength(state.push(), array));
      return next;
    }
    case 191: { // athrow
      Value exception = state.popRef();
      nullCheck(exception);
      // The exception goes into the shared exception variable and the current block is handed to
      // the handler covering pc; -1 stops conversion here.
      state.copy(getExceptionVariable(), exception);
      handlers.getHandler(pc).handleException(state.block);
      return -1;
    }
    case 192: { // checkcast
      int index = code.getBytecodeU2(pc + 1);
      ReferenceType type = definer.getConstantClass(index);
      Value v = state.popRef();
      // Null passes checkcast without a class test; any other value must be an instance or goes to
      // the ClassCastException block. The cast value is pushed as a new stack variable in ok.
      Block ok = newBlockHere("cast"), test = newBlockHere("casttest");
      endBlock(new IfRefEqualNull(v, ok, test), test);
      endBlock(new IfInstanceOf(v, type, makePoolReference(index), ok,
                                known("cast", "java.lang.ClassCastException")), ok);
      append(new Cast(state.push(), type, v));
      return next;
    }
    case 193: { // instanceof
      int index = code.getBytecodeU2(pc + 1);
      ReferenceType type = definer.getConstantClass(index);
      Value v = state.popRef();
      Variable r = state.push();
      // Null gives 0 without a class test; yes and no each set r and jump to join, where
      // conversion continues.
      Block yes = newBlockHere("instance"), no = newBlockHere("notinstance");
      Block test = newBlockHere("instancetest"), join = newBlockHere("instanceof");
      endBlock(new IfRefEqualNull(v, no, test), test);
      endBlock(new IfInstanceOf(v, type, makePoolReference(index), yes, no), yes);
      yes.append(new LoadIntConstant(r, 1));
      yes.append(new Goto(join));
      no.append(new LoadIntConstant(r, 0));
      no.append(new Goto(join));
      state.block = join;
      return next;
    }
    case 194: case 195: { // monitorenter, monitorexit
      Value v = state.popRef();
      // Both monitor operations null-check their operand first.
      nullCheck(v);
      append(op == 194 ? (cysaren.ssakit.Op) new MonitorEnter(v) : new MonitorExit(v));
      return next;
    }
    case 196: { // wide
      // wide widens the local index to two bytes; wide iinc also takes a signed two-byte constant
      // at pc+4.
      int wideOp = code.getBytecodeU1(pc + 1), n = code.getBytecodeU2(pc + 2);
      if ( wideOp >= 21 && wideOp <= 25 )
        load(wideOp - 21, n);
      else if ( wideOp >= 54 && wideOp <= 58 )
        store(wideOp - 54, n);
      else if ( wideOp == 169 )
        return ret(n);
      else if ( wideOp == 132 ) {
        Variable local = state.getLocal(n);
        Variable delta = newVariable("increment", pc);
        append(new LoadIntConstant(delta, code.getBytecodeI2(pc + 4)));
        append(new AddInt(local, local, delta));
      }
      else
        throw new VerificationException("bad wide opcode " + wideOp + " at pc " + pc);
      return next;
    }
    default:
      // (op - 26) / 4 is the type and (op - 26) % 4 the local: op 30 gives type 1, long, in local
      // 0. Stores below decode op - 59 the same way.
      if ( op >= 26 && op <= 45 ) { // xload_n
        load((op - 26) / 4, (op - 26) % 4);
        return next;
      }
      if ( op >= 59 && op <= 78 ) { // xstore_n
        store((op - 59) / 4, (op - 59) % 4);
        return next;
      }
      if ( (op >= 96 && op <= 115) || (op >= 120 && op <= 131) ) {
        arithmetic(op);
        return next;
      }
      if ( (op >= 116 && op <= 119) || (op >= 133 && op <= 147) ) { // neg, conversions
        // Negations 116..119 keep type op - 116. Conversions 133..144 come in threes per source
        // type (op - 133) / 3, and the target skips the source: 133 gives int to long, 136 long to
        // int. Opcodes 145..147 take and give an int.
        int from = op < 120 ? op - 116 : op >= 145 ? 0 : (op - 133) / 3;
        int to = op < 120 || op >= 145 ? from : (op - 133) % 3 >= from ? (op - 133) % 3 + 1 : (op - 133) % 3;
        Value v = popTyped(from);
        append(new UnaryArithmeticOp(op, state.push(), v));
        finishPush(to);
        return next;
      }
      throw new CompilationException("unsupported opcode " + op + " at pc " + pc
                                     + " in " + method.getName());
    }
  }

  private void arithmetic(int op)
    throws CompilationException
  {
    // Same decoding as ArithmeticOp.typeIndex; shifts 120..125 pop an int count whatever the type.
    int t = op < 116 ? (op - 96) % 4 : (op - 120) % 2;
    Value b = op >= 120 && op <= 125 ? state.popInt() : popTyped(t);
    Value a = popTyped(t);
    // In 108..113 only 108, 109, 112 and 113 have t 0 or 1, the int and long divides and
    // remainders; their zero divisor goes to the ArithmeticException block.
    if ( op >= 108 && op <= 113 && t <= 1 ) {
      // Integer division by zero throws before the division.
      Block ok = newBlockHere("nonzero");
      Block zero = known("divide", "java.lang.ArithmeticException");
      endBlock(t == 0 ? (BranchOp) new IfIntEqualZero(b, zero, ok)
               : new IfZero(IfZero.LONG_EQUAL, b, zero, ok), ok);
    }
    Variable dest = state.push();
    // int add, divide and remainder use their own op classes; all others use ArithmeticOp with the
    // opcode.
    switch ( op ) {
    case 96: append(new AddInt(dest, a, b)); break;
    case 108: append(new DivInt(dest, a, b)); break;
    case 112: append(new RemInt(dest, a, b)); break;
    default: append(new ArithmeticOp(op, dest, a, b)); break;
    }
    finishPush(t);
  }

  private void newArray(ArrayType type, ConstantPoolReference ref)
    throws CompilationException
  {
    // A negative count goes to the NegativeArraySizeException block; the allocation's own
    // exceptions go to pending().
    Value count = state.popInt();
    Block ok = newBlockHere("size");
    endBlock(new IfIntLessThanZero(count, known("size", "java.lang.NegativeArraySizeException"), ok), ok);
    Variable result = newVariable("newarray", pc);
    Block made = newBlockHere("newarray");
    endBlock(new NewArray(result, type, ref, count, made, pending()), made);
    state.push(result);
  }

  private void field(int op, int index)
    throws CompilationException
  {
    Field field = definer.getConstantField(index);
    ConstantPoolReference ref = makePoolReference(index);
    // The defining class is recorded as a used signature before the access is converted.
    getDependencies().useSignature(field.getDefiningClass());
    JavaType type = field.getType();
    // Static accesses test class initialization; instance accesses null-check the object, which
    // lies under the value for putfield.
    switch ( op ) {
    case 178: // getstatic
      initialize(field.getDefiningClass(), ref);
      append(new GetStatic(state.push(type), field, ref, method));
      break;
    case 179: { // putstatic
      Value value = state.pop(type);
      initialize(field.getDefiningClass(), ref);
      append(new PutStatic(field, ref, value));
      break;
    }
    case 180: { // getfield
      Value object = state.popRef();
      nullCheck(object);
      append(new GetField(state.push(type), object, field, ref, method));
      break;
    }
    default: { // putfield
      Value value = state.pop(type);
      Value object = state.popRef();
      nullCheck(object);
      append(new PutField(object, field, ref, value));
      break;
    }
    }
  }

  private void invoke(int op, int index)
    throws CompilationException
  {
    Method callee = definer.getConstantMethod(index);
    ConstantPoolReference ref = makePoolReference(index);
    Metaclass owner = callee.getDefiningClass();
    getDependencies().useSignature(owner);
    // Arguments lie above the receiver, so they are popped first.
    Value[] args = state.popArgs(callee);
    Value receiver = null;
    if ( op == 184 )
      initialize(owner, ref);
    else {
      receiver = state.popRef();
      nullCheck(receiver);
    }
    // An inlined call hands the receiver-first arguments to MethodInliner with the threshold
    // reduced by the callee's length, and no call op is made.
    if ( shouldInline(op, callee) ) {
      getDependencies().useImplementation(owner);
      Value[] all = args;
      if ( receiver != null ) {
        all = new Value[args.length + 1];
        all[0] = receiver;
        System.arraycopy(args, 0, all, 1, args.length);
      }
      MethodInliner.inline(state, this, pc, callee, all,
                           inliningThreshold - callee.getCode().getCodeLength());
      return;
    }
    int kind;
    if ( op == 184 )
      kind = InvokeOp.STATIC;
    else if ( op == 185 )
      kind = InvokeOp.INTERFACE;
    else if ( op == 183 || callee.isPrivate() || callee.isFinal() || owner.isFinal() )
      kind = InvokeOp.DIRECT;  // no method-table slot is needed
    else
      kind = InvokeOp.VIRTUAL;
    JavaType returnType = callee.getReturnType();
    // A void callee has no result variable; a result is pushed after endBlock, so it belongs to
    // the returned block.
    Variable result = returnType.isVoidType() ? null : newVariable("result", pc);
    Block ok = newBlockHere("returned");
    endBlock(new InvokeOp(kind, result, receiver, callee, ref, args, ok, pending()), ok);
    if ( result != null )
      state.push(returnType, result);
  }

  /**
   * A call is inlined when its body is short, statically bound, convertible, not already being
   * converted (no recursion) and reachable through this class's constant pool.
   */
  private boolean shouldInline(int op, Method callee)
    throws MetaclassLoaderException
  {
    // Interface calls, native, abstract or synchronized callees, and callees without code or
    // longer than the threshold are not inlined.
    if ( inliningThreshold <= 0 || op == 185 || callee.isNative() || callee.isAbstract()
         || callee.isSynchronized() )
      return false;
    Code calleeCode = callee.getCode();
    if ( calleeCode == null || calleeCode.getCodeLength() > inliningThreshold )
      return false;
    Metaclass owner = callee.getDefiningClass();
    // Static calls need the static-inlining option; other calls must be bound by the same test
    // that picks DIRECT in invoke.
    if ( op == 184 ? ! flowgraph.getOptions().useStaticInlining()
         : ! (op == 183 || callee.isPrivate() || callee.isFinal() || owner.isFinal()) )
      return false;
    if ( flowgraph.isBeingConverted(callee) || ! canConvert(calleeCode) )
      return false;
    // The owner must be the definer, a supertype of it, or have an entry in the definer's constant
    // pool.
    return owner == definer || owner.isSupertype(definer) || definer.getPoolIndex(owner) >= 0;
  }

  //==============================================================
  //   Subroutines
  //==============================================================

  /**
   * A jsr: the subroutine body is converted once, for the first call; each call copies its stack
   * arguments in, sets the return address and resumes after the shared return.
   */
  private int jsr(int target, int next)
    throws CompilationException
  {
    // Rejects a jsr made from the state of the subroutine it targets.
    if ( state instanceof SubroutineMarker && ((SubroutineMarker) state).getStartPC() == target )
      throw new VerificationException("recursive jsr to " + target + " at pc " + pc);
    if ( target < 0 || target >= blocks.length )
      throw new VerificationException("jsr to " + target + " outside code at pc " + pc);
    Integer key = new Integer(target);
    SubroutineState body = (SubroutineState) subroutines.get(key);
    // callSP is the depth once the jsr's return address is pushed; every call of one subroutine
    // must give the same depth.
    int callSP = state.getStackDepth() + 1;
    ExecutionState caller = state;
    int callPC = pc;
    // The first call makes the subroutine's block and state and converts its body at once through
    // a nested drain; pc and state are then restored, since convertBlock changed them.
    if ( body == null ) {
      // A block already at target was made by ordinary flow, which is rejected here.
      if ( blocks[target] != null )
        throw new VerificationException("subroutine at " + target + " is also reached without jsr");
      Block start = newBlock("pc_", target);
      blocks[target] = start;
      entrySP[target] = callSP;
      body = new SubroutineState(this, caller, target, start);
      subroutines.put(key, body);
      subroutineSP.put(key, new Integer(callSP));
      int mark = workPCs.size();
      workPCs.add(target);
      workStates.add(body);
      drain(mark);
      state = caller;
      pc = callPC;
    }
    else if ( ((Integer) subroutineSP.get(key)).intValue() != callSP )
      throw new VerificationException("jsr to " + target + " at pc " + pc + " with another stack depth");
    Subroutine subroutine = body.makeSubroutine();
    Variable[] stackArgs = body.getStackArgs();
    // stackArgs[0] is the return address slot; the others come from the caller's stack.
    for ( int j = 1;  j < stackArgs.length;  ++j )
      state.copy(stackArgs[j], state.getStackVariable(callSP - 1 - j));
    if ( stackArgs.length > 0 )
      append(new SetReturnAddress(stackArgs[0], next));
    Block startBlock = blocks[target];
    if ( subroutine == null ) {
      // The subroutine never returns.
      return branch(new Goto(startBlock));
    }
    Block returnNode = newBlock("pc_" + pc + "_return");
    // The call continues in returnNode, where results overwrite the stack from minSP and modified
    // locals are copied back; registering next with the subroutine's return links its ret to this
    // call.
    endBlock(new SubroutineCall(startBlock, returnNode), returnNode);
    Value[] results = subroutine.getStackResults();
    // minSP is the depth below the words the subroutine took: callSP 3 with three entries gives 0,
    // and one result leaves sp at 1.
    int minSP = callSP - stackArgs.length;
    for ( int j = 0;  j < results.length;  ++j )
      append(new SubroutineCopy(state.getStackVariable(minSP + j), results[j]));
    Value[] locals = subroutine.getModifiedLocals();
    for ( int i = 0;  i < locals.length;  ++i )
      if ( locals[i] != null )
        append(new SubroutineCopy(state.getLocal(i), locals[i]));
    subroutine.getReturn().addReturnTarget(next, returnNode);
    state.sp = minSP + results.length;
    // next is a leader after jsr, so convertBlock ends returnNode with a Goto to next's block.
    return next;
  }

  /** Stack depth after the jsr, by subroutine start pc. */
  private final Hashtable subroutineSP = new Hashtable();

  private int ret(int n)
    throws VerificationException
  {
    // ret is only allowed in a subroutine body; it hands over the local holding the return address
    // and ends the block.
    if ( ! (state instanceof SubroutineState) )
      throw new VerificationException("ret outside a subroutine at pc " + pc);
    ((SubroutineState) state).returnFromSubroutine(state.getLocal(n));
    return -1;
  }
}
