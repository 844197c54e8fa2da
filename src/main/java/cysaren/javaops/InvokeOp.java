/*
 * Models a Java method call as a branching op with a normal successor and an exceptional one. The
 * constructor packs the receiver, when one is given, ahead of the arguments in a single sources
 * array. The rest of the class reads that array with an offset of one for non-static kinds. verify
 * checks the receiver and the arguments against the called method; emit turns the sources into
 * locations and picks the emitter call by kind. setProperties marks the enclosing method as one
 * that makes calls.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

/**
 * A method call.  The kinds differ only in the emitter call.  Sources are the
 * receiver (except for static calls) followed by the arguments; the result is
 * absent for a void method.  Successor 0 is the normal target and successor 1
 * is where an exception goes.
 */
public class InvokeOp extends CheckedBranchOp {
   /**
    * These values index NAMES, so the constants and the names must stay in the same order.
    */
   public static final int VIRTUAL = 0;
   public static final int INTERFACE = 1;
   public static final int DIRECT = 2;
   public static final int STATIC = 3;

   private static final String[] NAMES = { "invokevirtual", "invokeinterface", "invokedirect", "invokestatic" };

   public InvokeOp(int kind, Variable dest, Value object, Method method,
                   ConstantPoolReference reference, Value[] args,
                   Node target, Node exceptionNode) {
      super(target, exceptionNode);
      this.kind = kind;
      this.dest = dest;
      this.method = method;
      this.reference = reference;
      // When there is no receiver, the args array itself becomes sources, so a later setSource
      // writes into that same array. With a receiver, three args give a four-entry array with the
      // receiver at index 0.
      if (object == null)
         sources = args;
      else {
         sources = new Value[args.length + 1];
         sources[0] = object;
         System.arraycopy(args, 0, sources, 1, args.length);
      }
   }

   private final int kind;
   private Variable dest;
   private final Method method;
   private final ConstantPoolReference reference;
   private final Value[] sources;

   public Method getMethod() { return method; }

   public String getName() { return NAMES[kind]; }

   public int getSourceCount() { return sources.length; }

   public Value getSource(int n) { return sources[n]; }

   protected void setSource(int n, Value v) { sources[n] = v; }

   /**
    * dest stays null for a void call, and getResult and setResult assert that a result exists
    * before touching it.
    */
   public int getResultCount() { return dest == null ? 0 : 1; }

   public Variable getResult(int n) {
      CompilerObject.assert_(n == 0 && dest != null);
      return dest;
   }

   protected void setResult(int n, Variable v) {
      CompilerObject.assert_(n == 0 && dest != null);
      dest = v;
   }

   /**
    * The result type is the method's return type after promotion, which matches how JavaFlowgraph
    * promotes its own return and parameter types.
    */
   protected PotentialType computeResultType(int n) throws CompilationException {
      CompilerObject.assert_(n == 0);
      return method.getReturnType().promoteType();
   }

   /**
    * The receiver must be a reference (of the method's class, for a class
    * method) and each argument must have its parameter's promoted type.
    */
   public void verify() throws VerificationException {
      try {
         int n = 0;
         // n counts the sources consumed so far, so after the receiver check the arguments start
         // at index 1. For a static call they start at index 0.
         if (kind != STATIC) {
            Type t = sources[n++].getType();
            // A receiver must always be a reference. The subtype test against the defining class
            // is skipped for interface calls and when the defining class is itself an interface.
            if (!JavaType.isReference(t)
                || (kind != INTERFACE && !method.getDefiningClass().isInterface()
                    && !t.isSubtype(method.getDefiningClass())))
               throw new VerificationException(this, "receiver type is " + t);
         }
         JavaType[] params = method.getParameterTypes();
         for (int i = 0; i < params.length; ++i, ++n) {
            Type t = sources[n].getType();
            JavaType p = params[i].promoteType();
            // A reference parameter accepts any reference argument. A primitive parameter needs
            // its promoted type to be a supertype of the argument's type.
            if (p.isReference() ? !JavaType.isReference(t) : !p.isSupertype(t))
               throw new VerificationException(this, "argument " + i + " type is " + t);
         }
      } catch (MetaclassLoaderException e) {
         // A class that fails to load while the parameter or defining types are read is reported
         // as a verification failure carrying the loader exception's text.
         throw new VerificationException(e.toString());
      }
   }

   public void emit(Emitter emitter) throws CodeGenerationException {
      JavaOpEmitter e = (JavaOpEmitter) emitter;
      Location d = dest == null ? null : dest.getLocation();
      // first skips the receiver, which is passed to the emitter separately: a virtual call with
      // sources [obj, a, b] gets args [a, b], while a static call passes all its sources.
      int first = kind == STATIC ? 0 : 1;
      Location[] args = new Location[sources.length - first];
      for (int i = 0; i < args.length; ++i)
         args[i] = sources[i + first].getLocation();
      // fallThrough is true when the normal target is the next node in the linearization.
      boolean fallThrough = getLinearizationNext() == target;
      switch (kind) {
      case VIRTUAL:
         e.invokeVirtual(d, sources[0].getLocation(), method, reference, args,
                         target.getLabel(e), exceptionNode.getLabel(e), fallThrough);
         break;
      case INTERFACE:
         e.invokeInterface(d, sources[0].getLocation(), method, reference, args,
                           target.getLabel(e), exceptionNode.getLabel(e), fallThrough);
         break;
      case DIRECT:
         e.invokeDirect(d, sources[0].getLocation(), method, reference, args,
                        target.getLabel(e), exceptionNode.getLabel(e), fallThrough);
         break;
      // STATIC is the kind that reaches the default case, and it passes no receiver location.
      default:
         e.invokeStatic(d, method, reference, args,
                        target.getLabel(e), exceptionNode.getLabel(e), fallThrough);
         break;
      }
   }

   public void printTo(PrintWriter stream) {
      if (dest != null) {
         dest.printTo(stream);
         stream.print(" := ");
      }
      // The receiver is printed as the first source, so a virtual call prints as "invokevirtual
      // C.m(" followed by the receiver and then the arguments, separated by commas.
      stream.print(getName() + " " + method.getDefiningClass() + "." + method.getName() + "(");
      for (int i = 0; i < sources.length; ++i) {
         if (i > 0)
            stream.print(", ");
         sources[i].printTo(stream);
      }
      stream.print(")" + edgesToString());
   }

   /**
    * A method that calls another is no leaf.
    */
   public void setProperties(MethodProperties properties) {
      // JavaFlowgraph.getProperties sets isLeafNode to true before calling the setters, so any
      // call op in the method clears it. This happens before the superclass adds its own
      // properties.
      properties.isLeafNode = false;
      super.setProperties(properties);
   }
}
