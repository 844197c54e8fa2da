/*
 * Holds the flowgraph of one Java method and drives its compilation. The constructor chain
 * computes the promoted parameter types, makes one variable per parameter, and hands the method to
 * MethodConverter, which fills the graph. While conversion and inlining are under way, it tracks
 * the methods in progress through enterMethod, leaveMethod and isBeingConverted. compile then runs
 * the passes in a fixed order and ends with a frame, allocated storage and a linearization.
 * compileMethod builds the graph and calls compile in one step. The private passes first collect
 * the matching ops of the block nodes and then walk over that list.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Type;
import cysaren.compiler.java.DependencyRecorder;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.compiler.java.NullDependencyRecorder;
import cysaren.metajava.Code;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.BottomUpLinearization;
import cysaren.ssakit.CommonSubexpressionElimination;
import cysaren.ssakit.CopyElimination;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.InconsistentFlowgraph;
import cysaren.ssakit.LoadImmediates;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.SSADeconstruction;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.SimpleSSAVariable;
import cysaren.ssakit.UnboundedColoringAllocator;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.util.Vector;

/**
 * The flowgraph of one Java method, built from the method's bytecode.  compile
 * takes it through SSA form, verification and the optimizations down to
 * allocated, linearized code that emit hands to a JavaOpEmitter.
 */
public class JavaFlowgraph extends Flowgraph {

   public JavaFlowgraph(Method method, CompilerOptions options, DependencyRecorder dependencies)
      throws CompilationException
   {
      // The chained private constructors let the parameter types and variables be computed before
      // the super call, because Java allows no statement ahead of it.
      this(method, options, dependencies, parameterTypes(method));
   }

   private JavaFlowgraph(Method method, CompilerOptions options, DependencyRecorder dependencies,
                         JavaType[] parameterTypes)
      throws CompilationException
   {
      this(method, options, dependencies, parameterTypes, parameterVariables(parameterTypes));
   }

   private JavaFlowgraph(Method method, CompilerOptions options, DependencyRecorder dependencies,
                         JavaType[] parameterTypes, Variable[] parameterVariables)
      throws CompilationException
   {
      super(methodName(method), parameterTypes, parameterVariables, returnTypes(method));
      this.method = method;
      this.options = options;
      this.dependencies = dependencies;
      debugNames = options.useDebugNames();
      if (options.useMemoryTiming())
         timeMemory();
      // Passing a threshold of 0 switches inlining off at optimization level 0; the maximum depth
      // is passed unchanged at every level.
      MethodConverter.convert(this, method, parameterVariables,
                              options.getOptimizationLevel() >= 1 ? options.getInliningThreshold() : 0,
                              options.getMaximumDepth());
   }

   private final Method method;
   private final CompilerOptions options;
   private final DependencyRecorder dependencies;

   /** The methods whose conversion is under way: this one and those being inlined into it. */
   private final Vector converting = new Vector();

   /**
    * The receiver (for an instance method) and then the declared parameters, all promoted.
    */
   private static JavaType[] parameterTypes(Method method)
      throws MetaclassLoaderException
   {
      // For an instance method of class C with two parameters, the result is [C, p0, p1], where p0
      // and p1 are the promoted parameter types; a static method has no receiver slot.
      JavaType[] params = method.getParameterTypes(), types;
      int n = 0;
      if ( method.isStatic() )
         types = new JavaType[params.length];
      else {
         types = new JavaType[params.length + 1];
         types[n++] = method.getDefiningClass();
      }
      for ( int i = 0;  i < params.length;  ++i )
         types[n++] = params[i].promoteType();
      return types;
   }

   private static Variable[] parameterVariables(JavaType[] types) {
      Variable[] variables = new Variable[types.length];
      // Names run param0, param1 and so on, by position in the types array, with the receiver
      // counted as param0 for an instance method.
      for ( int i = 0;  i < types.length;  ++i )
         variables[i] = new AssignableVariable("param" + i);
      return variables;
   }

   private static Type[] returnTypes(Method method)
      throws MetaclassLoaderException
   {
      JavaType type = method.getReturnType();
      // A void method has no return types; any other method has exactly one, promoted.
      return type.isVoidType() ? new Type[0] : new Type[] { type.promoteType() };
   }

   private static String methodName(Method method) {
      return method.getDefiningClass().getName() + "." + method.getName();
   }

   public Method getMethod() { return method; }

   public CompilerOptions getOptions() { return options; }

   public DependencyRecorder getDependencies() { return dependencies; }

   public World getWorld() {
      return method.getDefiningClass().getWorld();
   }

   public static World getWorld(Op op) {
      return ((JavaFlowgraph) op.getFlowgraph()).getWorld();
   }

   /**
    * isBeingConverted is true for a method between its enterMethod and its matching leaveMethod.
    */
   void enterMethod(Method m) { converting.add(m); }

   void leaveMethod(Method m) { converting.removeElement(m); }

   boolean isBeingConverted(Method m) { return converting.contains(m); }

   //==============================================================
   //   Factories for the converters
   //==============================================================

   Block newBlock(String name) {
      return new Block(this, name);
   }

   Block newBlock(String name, int pc) {
      // The pc is appended to the name, so name "L" at pc 12 gives a block named "L12".
      return new Block(this, name + pc);
   }

   AssignableVariable newVariable(String name) {
      return new AssignableVariable(name);
   }

   AssignableVariable newVariable(String name, int index) {
      return new AssignableVariable(name + index);
   }

   SSAVariable newSSAVariable(String name) {
      return new SimpleSSAVariable(name);
   }

   SSAVariable newSSAVariable(String name, int index) {
      return new SimpleSSAVariable(name + index);
   }

   //==============================================================
   //   Compilation
   //==============================================================

   public static JavaFlowgraph compileMethod(Method method, JavaMachine machine, CompilerOptions options)
      throws CompilationException
   {
      // Without a recorder, the shared NullDependencyRecorder.RECORDER is used.
      return compileMethod(method, machine, options, NullDependencyRecorder.RECORDER);
   }

   public static JavaFlowgraph compileMethod(Method method, JavaMachine machine, CompilerOptions options,
                                             DependencyRecorder dependencies)
      throws CompilationException
   {
      JavaFlowgraph flowgraph = new JavaFlowgraph(method, options, dependencies);
      flowgraph.compile(machine);
      return flowgraph;
   }

   /**
    * Takes the converted method through SSA form, verification and the optimizations, then
    * deconstructs SSA form, allocates storage and fixes the order of the nodes.  Level 0 leaves
    * out the optimizations (and the constructor leaves out inlining).
    */
   public void compile(JavaMachine machine)
      throws CompilationException
   {
      boolean optimize = options.getOptimizationLevel() >= 1;
      try {
         // Types are computed after SSA conversion and copy elimination and before verify, whose
         // op checks read them. Check elimination runs first among the optimizations.
         convertToSSA();
         CopyElimination.apply(this);
         computeTypes();
         verify();
         if ( optimize ) {
            eliminateChecks();
            SimpleFactPropagation.apply(this);
            RedundantInitializationElimination.apply(this);
            ConstantFieldDetection.apply(this);
            CommonSubexpressionElimination.apply(this, new ValuePartition(this));
            BoundsCheckElimination.apply(this);
         }
         // Handle dereferencing is inserted after the value-comparing optimizations and before
         // loop-invariant motion and immediate loading, whether or not optimization is on.
         if ( machine.usesHandles() )
            insertHandleDereferencing(machine.retainHandles());
         if ( optimize )
            LoopInvariantMotion.apply(this);
         LoadImmediates.apply(this, machine);
         // SSA form is deconstructed before the frame is made and storage is allocated, and the
         // linearization is fixed last.
         SSADeconstruction.apply(this);
         // The frame is built from properties gathered from the method's code, its flags and every
         // PropertySetter op left in the graph.
         MethodProperties properties = getProperties();
         setFrame(machine.newFrame(properties));
         allocateParameters();
         UnboundedColoringAllocator.apply(this);
         setLinearization(new BottomUpLinearization(this));
      } catch ( CompilationException e ) {
         printOnError();
         throw e;
      } catch ( RuntimeException e ) {
         printOnError();
         throw e;
      } catch ( Error e ) {
         printOnError();
         throw e;
      }
   }

   /**
    * Large flowgraphs skip the consistency checks that each pass makes.
    */
   public void checkConsistency()
      throws InconsistentFlowgraph
   {
      // With a threshold of 500, for example, a graph of 500 ops is checked, but one of 501 is
      // not.
      if ( countOps() <= options.getConsistencyCheckThreshold() )
         super.checkConsistency();
   }

   /**
    * Prints the flowgraph as far as it got; the error itself is passed on by the caller.
    */
   private void printOnError() {
      if ( printOnErrors ) {
         PrintWriter out = new PrintWriter(System.out, true);
         // A failure while printing is reduced to one line, so it does not replace the error being
         // passed on.
         try {
            printTo(out);
         } catch ( RuntimeException e ) {
            out.println("(flowgraph not printable: " + e + ")");
         }
         out.flush();
      }
   }

   /**
    * All ops of the reachable blocks, in node order, collected first because the passes that
    * walk them delete ops and nodes.
    */
   private Vector collectOps(Class kind) {
      Vector ops = new Vector();
      // Only Block nodes carry ops, so other nodes are passed over. The isInstance filter lets
      // callers pass an interface such as CheckEliminator or UsesHandles.
      for ( int i = 0, n = getNodeCount();  i < n;  ++i ) {
         Node node = getNode(i);
         if ( node instanceof Block )
            for ( Op op = node.getFirstOp();  op != null;  op = op.getNext() )
               if ( kind.isInstance(op) )
                  ops.add(op);
      }
      return ops;
   }

   /**
    * Runs every op's verifier check.  Verification ops delete themselves when they pass.
    */
   private void verify()
      throws CompilationException
   {
      beginTimer("verification");
      try {
         Vector ops = collectOps(Op.class);
         for ( int i = 0, n = ops.size();  i < n;  ++i ) {
            Op op = (Op) ops.get(i);
            // An op collected up front may already have been deleted by an earlier op's
            // verification, so deleted ops are skipped.
            if ( ! op.wasDeleted() )
               op.verify();
         }
      } finally {
         endTimer("verification");
      }
   }

   private void eliminateChecks() {
      beginTimer("check elimination");
      // A propagation can select a branch of another collected check, as IfRefEqualNull does
      // through valueIsNotNull, so each op is tested with wasDeleted before it runs.
      Vector ops = collectOps(CheckEliminator.class);
      for ( int i = 0, n = ops.size();  i < n;  ++i ) {
         Op op = (Op) ops.get(i);
         if ( ! op.wasDeleted() )
            ((CheckEliminator) op).propagateCheckElimination();
      }
      endTimer("check elimination");
   }

   /**
    * Each block keeps its own table, so a pointer is only used where its dereference dominates.
    */
   private void insertHandleDereferencing(boolean retain) {
      beginTimer("handle dereferencing");
      // Ops arrive in node order, so a change in getBlock marks the start of the next block's ops,
      // and a fresh table is made there.
      Hashtable table = new Hashtable();
      Block block = null;
      Vector ops = collectOps(UsesHandles.class);
      for ( int i = 0, n = ops.size();  i < n;  ++i ) {
         Op op = (Op) ops.get(i);
         if ( op.getBlock() != block ) {
            block = op.getBlock();
            table = new Hashtable();
         }
         ((UsesHandles) op).insertHandleDereferencing(table, retain);
      }
      endTimer("handle dereferencing");
   }

   private MethodProperties getProperties()
      throws MetaclassLoaderException
   {
      // isLeafNode starts as true and is cleared by a setter that makes calls, such as
      // InvokeOp.setProperties.
      MethodProperties properties = new MethodProperties();
      Code code = method.getCode();
      properties.maxStack = code.getMaxStack();
      properties.maxLocals = code.getMaxLocals();
      properties.isSynchronized = method.isSynchronized();
      properties.isStatic = method.isStatic();
      properties.className = method.getDefiningClass().getName();
      properties.isLeafNode = true;
      Vector ops = collectOps(PropertySetter.class);
      for ( int i = 0, n = ops.size();  i < n;  ++i )
         ((PropertySetter) ops.get(i)).setProperties(properties);
      return properties;
   }

   /**
    * Emits the compiled method.
    */
   public void emit(JavaOpEmitter emitter)
      throws CompilationException
   {
      // Narrows the parameter to JavaOpEmitter, the type that the ops' emit methods cast their
      // Emitter to.
      super.emit(emitter);
   }
}
