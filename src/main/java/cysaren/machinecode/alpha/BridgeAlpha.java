/*
 * Translates the compiler's Java-level operations into Alpha machine code by calling emitter
 * methods on an AlphaCodeStream, one public method per operation. Each operation receives
 * Locations that may be general registers, FP registers, stack slots (RegisterOffset) or
 * Immediates, and branches on their runtime types to emit either one direct instruction or a path
 * through scratch registers such as v0, t0 to t3, ACC, fp0, fp1 and temporaries from
 * AlphaTempRegisterAlloc. Constant-pool entries go through resolveConstantPoolEntry, which emits
 * either one load or a fixup call made at run time. Runtime helpers receive arguments in a0 to a3
 * or fp16 and fp17. The constructor must run first, since it builds the code stream and fixes
 * stackOffset for every invoke, and finalizeCS closes the stream after the last operation.
 */
package cysaren.machinecode.alpha;

import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Frame;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Label;
import cysaren.compiler.Type;
import cysaren.compiler.UnusedLocation;
import cysaren.compiler.java.Counters;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.BridgeEmitter;
import cysaren.machinecode.CodeConsts;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.CodeStream;
import cysaren.machinecode.CodeStreamEmitter;
import cysaren.machinecode.Immediate;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;
import cysaren.metajava.ConstantPoolReference;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Metaobject;
import cysaren.metajava.ReferenceType;

/**
 A bridge for the Alpha platform.
 
 */

public class BridgeAlpha extends BridgeEmitter
    implements JavaOpEmitter, CodeStreamEmitter, AlphaConstants, CodeConsts,
               Counters
{
    /**
     * Code stream that every emitter method writes into; built once in the constructor and handed
     * out by getCodeStream.
     */
    protected AlphaCodeStream cs;

    /**
     * Frame of the method being compiled; supplies cstackEE, cstackObject, cstackMethod, the
     * argument count and the method properties used by runtime calls.
     */
    private AlphaFrame frame;

    protected String name;

    /**
     * Byte offset from jVarsBase at which the invoke methods push call arguments and at which
     * getPendingException rebuilds the operand-stack top; eight bytes per local plus
     * AlphaCodeStream.JFRAME_SIZE.
     */
    private int stackOffset;

    /**
     * Memo from a dotted class name to the same name with slashes, filled lazily by
     * resolveConstantPoolEntry and kept for the life of this bridge.
     */
    private Hashtable classNameCache;

    /**
     * Expects frame to be an AlphaFrame, since it is cast unchecked, and passes the frame's
     * synchronized flag together with nodeCount, opCount and the two counting flags straight to
     * the new AlphaCodeStream.
     */
    public BridgeAlpha(Frame frame, ProcessorInfo target, int nodeCount,
		       int opCount, boolean countCycles,
		       boolean countMethods)
    {
	// The cast is made before this.frame is set, because the code stream needs isSynchronized
	// while it is being built.
	AlphaFrame aFrame = (AlphaFrame) frame;

	// A failure here is printed and passed on to the caller.
	try {
	    this.cs = new AlphaCodeStream(frame, target,
		aFrame.isSynchronized, nodeCount, opCount,
		countCycles, countMethods);
	} catch (CodeGenerationException x) {
	    System.out.println("Caught frame-creation exception " + x);
	    // The same exception object reaches the caller after the print; since the constructor
	    // declares no throws clause, CodeGenerationException must be an unchecked exception type.
	    throw x;
	}

	this.frame = (AlphaFrame) frame;

	MethodProperties props = this.frame.getMethodProperties();

	this.classNameCache = new Hashtable();

	// Example: maxLocals 5 gives 40 bytes of local slots, so arguments are pushed at jVarsBase +
	// 40 + JFRAME_SIZE.
	stackOffset = (props.maxLocals * 8) + AlphaCodeStream.JFRAME_SIZE;
    }

    // hook into profiling

    public final boolean isCountingCycles()
    {
	// Profiling state lives in the code stream and was fixed by the countCycles argument at
	// construction.
	return cs.isCountingCycles();
    }

    public final void startCycleCounter(int index)
	throws CodeGenerationException
    {
	// Forwards the counter index unchanged; the stream emits the start of timing for that slot.
	cs.gen_startCycleCounter(index);
    }

    public final void reportCycleCounter()
	throws CodeGenerationException
    {
	cs.gen_reportCycleCounter();
    }

    /**
     * Emits nothing, so comments requested by the compiler leave no trace in the generated code.
     */
    public void comment(String s) throws CodeGenerationException
    {}

    public void printMessage(String message)
    {
	// The message text goes unchanged to the code stream, which emits the debug print; breakpoint
	// forwards its message the same way.
	cs.gen_debugprint(message);
    }

    public void breakpoint(String message)
    {
	cs.gen_break(message);
    }

    public Label newLabel() throws CodeGenerationException
    {
	// Unnamed labels all carry the name "anonymous"; the true flag is passed the same way as for
	// named labels.
	return cs.allocateLabel("anonymous", true);
    }

    public Label newLabel(String name) throws CodeGenerationException
    {
	return cs.allocateLabel(name, true);
    }

    public void label(Label label) throws CodeGenerationException
    {
        // The cast means only labels made by newLabel or by the code stream can be placed here;
        // any other Label type throws ClassCastException.
        cs.affixHere((CodeLabel) label);
    }

    public void entry(String name, cysaren.compiler.Location[] aStack)
	throws CodeGenerationException
    {
        // Only the name is recorded; the aStack locations are not read here.
        this.name = name;
    }

    /**
     * Nothing is emitted at the end of a method; closing the stream is done separately by
     * finalizeCS.
     */
    public void end()
    {
	// intentional null
    }

    public void returnAndExit(cysaren.compiler.Type[] types,
		      cysaren.compiler.Location[] values)
	throws CodeGenerationException
    {
	// The code stream builds the return sequence from the parallel arrays of result types and
	// value locations.
	cs.gen_retFrame(types, values);
    }

    /**
       Move location to register
    */

    protected final void movLocation(Register r, cysaren.compiler.Location x)
	throws CodeGenerationException
    {
	// Dispatches on the kind of source: FP register, general register, stack slot, and otherwise
	// Immediate. An FP source assumes r is also an FP register, a stack-slot source picks an FP or
	// integer load from r's own type, and any other Location kind fails the final Immediate cast
	// with ClassCastException. An Immediate contributes only its int value.
	if (x instanceof AlphaFPRegister)
	    cs.gen_mov((AlphaFPRegister) r, (AlphaFPRegister) x);
	else if (x instanceof cysaren.machinecode.Register)
	    cs.gen_mov(r, (cysaren.machinecode.Register) x);
	else if (x instanceof RegisterOffset) {
            // The register type of the destination, not the slot, decides whether an FP load or an
            // integer load is emitted.
            if (r instanceof AlphaFPRegister)
		cs.gen_mov((AlphaFPRegister) r, (RegisterOffset) x);
	    else
		cs.gen_mov(r, (RegisterOffset) x);
	} else
	    cs.gen_mov(r, ((cysaren.machinecode.Immediate) x).getValue());
    }

    /****************************************************************
     * 
     * 
     * Alpha-specific, compiler-internal routines
     * 
     **/

    /**
     * @param targetReg The register the resolved value should be assigned to.
     * @param allowNullResult Determines whether the routine is allowed to
     *            return NULL instead of resolving the reference. This is used
     *            by newObject and initializeClass, which may fail, and need to
     *            know whether the resolution was successful.
     */
    private final void resolveConstantPoolEntry(Metaobject metaobject,
						ConstantPoolReference pref,
						Register targetReg,
						boolean allowNullResult)
    {
	// With a null metaobject the check below is skipped and the entry is always resolved by the
	// static single-load path.
	boolean dynamic = false;
	int cpIndex = pref.getIndex();
	String name = pref.getOwner().getName();
	// Example: owner "java.lang.String" is cached as "java/lang/String"; a later resolution for
	// the same owner reuses the stored string instead of rebuilding it.
	String encodedName = (String) classNameCache.get(name);

	if (encodedName == null) {
	    encodedName = name.replace('.', '/');
	    classNameCache.put(name, encodedName);
	}

	// A defining class that needs deferred resolution selects the run-time path; a
	// MetaclassLoaderException during that check selects it too instead of failing compilation.
	if (metaobject != null) {
	    cysaren.metajava.Metaclass definer = metaobject.getDefiningClass();

	    try {
		dynamic = definer.requiresDeferredResolution();
	    } catch (MetaclassLoaderException ex) {
		dynamic = true;
	    }
	}

	// Run-time path: a1 receives the owner, the fixup leaves a descriptor in a0, the quadword at
	// its offset 0 is called through pv, and the answer arrives in ACC. a0, a1, pv and ACC are all
	// overwritten, so callers load their other arguments after this call.
	if (dynamic) {
	    // A direct reference loads the owner by name; otherwise the owner's own reference is
	    // resolved into a1 by recursion, which may itself take the run-time path for its owner.
	    if (pref.isDirect())
		cs.gen_mov(a1, name, 0, 0, Integer.MIN_VALUE);
	    else
		resolveConstantPoolEntry(pref.getOwner(),
		    pref.getOwnerReference(), a1, false);

	    // allowNullResult only reaches the fixup; the caller emits its own test of targetReg for
	    // zero.
	    cs.gen_constantPoolFixup(a0, encodedName, cpIndex,
				     allowNullResult);
	    // The quadword at offset 0 of the descriptor in a0 is the procedure address; it must be in
	    // pv before gen_call.
	    cs.gen_mov(pv, new RegisterOffset(0, a0, 2));
	    cs.gen_call(pv);
	    // targetReg is written last, so a caller may pass a0 or a1 as the target without the steps
	    // above overwriting the result.
	    cs.gen_mov(targetReg, ACC);
	} else {
	    // Static path: one move naming the owner and pool index into targetReg, with no call
	    // emitted.
	    cs.gen_mov(targetReg, name, cpIndex, 0, Integer.MIN_VALUE);
	}
    }

    /****************************************************************
     * 
     * 
     * Data movement routines
     * 
     **/

    /**
       Emit code to perform a move from one location to another.

       @param dst Location into which data will be copied.
       @param src Location from which data will be copied.
    */

    public void copy(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// An FP destination accepts only an FP register or a stack slot as source; a general register
	// or an Immediate raises CodeGenerationException rather than converting.
	if (dst instanceof cysaren.machinecode.alpha.AlphaFPRegister) {
	    AlphaFPRegister d = (AlphaFPRegister) dst;

	    if (src instanceof cysaren.machinecode.alpha.AlphaFPRegister)
		cs.gen_mov(d, (AlphaFPRegister) src);
	    else if (src instanceof cysaren.machinecode.Register)
		throw new CodeGenerationException("copy: conversion error");
	    else if (src instanceof RegisterOffset)
		cs.gen_mov(d, (RegisterOffset) src);
	    else
		throw new CodeGenerationException(
		    "float can't be an Immediate");
	} else if (dst instanceof cysaren.machinecode.Register)
	    movLocation((cysaren.machinecode.Register) dst, src);
	else {
	    // Any destination that is neither kind of register is treated as a stack slot; a memory
	    // source or a nonzero constant goes through v0, so v0 is clobbered.
	    RegisterOffset d = (RegisterOffset) dst;

	    if (src instanceof cysaren.machinecode.alpha.AlphaFPRegister)
		cs.gen_mov(d, (AlphaFPRegister) src);
	    else if (src instanceof cysaren.machinecode.Register)
		cs.gen_mov(d, (cysaren.machinecode.Register) src);
	    else if (src instanceof RegisterOffset) {
		// The machine has no memory-to-memory move, so the value is loaded into v0 and stored from
		// there.
		cs.gen_mov(v0, (RegisterOffset) src);
		cs.gen_mov(d, v0);
	    } else {
		int value = ((cysaren.machinecode.Immediate) src).getValue();

		// A zero constant is stored straight from the zero register. Example: copy(slot,
		// Immediate(0)) emits one store, while Immediate(7) emits a load of 7 into v0 and then a
		// store.
		if (value == 0x0)
		    cs.gen_mov(d, zero);
		else {
		    cs.gen_mov(v0, value);
		    cs.gen_mov(d, v0);
		}
	    }
	}
    }

    /**
       Emit code to perform a jump to a label

       @param lab Label to jump to.
    */

    public void jump(Label lab) throws CodeGenerationException
    {
	// BR tested on the zero register is the jump form; newObject, newArray and the invoke
	// methods use the same form to reach successLabel.
	cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) lab);
    }

    /**
       Emit code to mark this point as a loop-entry point.
    */

    public void markLoopEntry() throws CodeGenerationException
    {
	// Loads a quadword through t0 and skips the NETAPP_PREEMPT_PROC call when it passes the test
	// ifIntEqualZeroJump uses (branch 57), so only the other outcome makes the call. t0 and t1 are
	// overwritten at every loop head.
	cs.gen_mov(t0, 0, NETAPP_PREEMPT_FLAG);
	// The quadword at offset 0 of t0 is the flag value tested by the branch that follows.
	cs.gen_mov(t1, new RegisterOffset(0, t0, 2));

	// A fresh label on every call gives each loop head its own skip target.
	CodeLabel cont = cs.allocateLabel("noPreempt", true);

	cs.gen_branch(57, t1, cont);
	cs.gen_call(NETAPP_PREEMPT_PROC);
	cs.affixHere(cont);
    }

    public void finalizeCS() throws CodeGenerationException
    {
	// Called once after the last operation; no further code should be emitted after the stream is
	// closed.
	cs.close();
    }

    public cysaren.machinecode.CodeStream getCodeStream()
    {
	return cs;
    }

    /****************************************************************
     * 
     * 
     * Constants
     * 
     **/

    public void loadNullConstant(cysaren.compiler.Location dest) throws CodeGenerationException
    {
	// Null is the all-zero value, so it comes from the zero register, or from fpzero for an FP
	// destination; any other Location is cast to RegisterOffset.
	if (dest instanceof AlphaFPRegister)
	    cs.gen_mov((AlphaFPRegister) dest, fpzero);
	else if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, zero);
	else
	    cs.gen_mov((RegisterOffset) dest, zero);
    }

    public void loadIntConstant(cysaren.compiler.Location dest, int n) throws CodeGenerationException
    {
	// A register destination takes the constant directly; a stack slot needs it first in v0, which
	// is clobbered.
	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, n);
	else {
	    // Target is a stack location
	    cs.gen_mov(v0, n);
	    cs.gen_mov((RegisterOffset) dest, v0);
	}
    }

    public void loadLongConstant(cysaren.compiler.Location dest, long n) throws CodeGenerationException
    {
	// The long overload of gen_mov carries the full 64-bit constant; a stack slot again goes
	// through v0.
	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, n);
	else {
	    // Target is a stack location
	    cs.gen_mov(v0, n);
	    cs.gen_mov((RegisterOffset) dest, v0);
	}
    }

    public void loadFloatConstant(cysaren.compiler.Location dest, float f)
	throws CodeGenerationException
    {
	// A float bound for a stack slot is stored as its raw IEEE bit pattern through
	// loadIntConstant, so no FP register is needed; example: 1.0f stores 0x3f800000. An FP
	// register gets the value through the float overload of gen_mov.
	if (dest instanceof RegisterOffset)
	    loadIntConstant(dest, Float.floatToIntBits(f));
	else
	    cs.gen_mov((AlphaFPRegister) dest, f);
    }

    public void loadDoubleConstant(cysaren.compiler.Location dest, double d)
	throws CodeGenerationException
    {
	// A double bound for a stack slot is stored as its 64-bit pattern through loadLongConstant;
	// example: 1.0 stores 0x3ff0000000000000.
	if (dest instanceof RegisterOffset)
	    loadLongConstant(dest, Double.doubleToLongBits(d));
	else
	    cs.gen_mov((AlphaFPRegister) dest, d);
    }

    public void loadStringConstant(cysaren.compiler.Location dest,
				   String buffer, ConstantPoolReference ref)
	throws CodeGenerationException
    {
	// The buffer text is not read; the string is named by its owning class name and pool index,
	// loaded with the same move form as the static path of resolveConstantPoolEntry.
	cysaren.metajava.Metaclass clazz = ref.getOwner();
	int index = ref.getIndex();
	String stringName = clazz.getName();

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, stringName, index,
		0, Integer.MIN_VALUE);
	else {
	    // A stack-slot destination receives the string value through t0.
	    cs.gen_mov(t0, stringName, index, 0, Integer.MIN_VALUE);
	    cs.gen_mov((RegisterOffset) dest, t0);
	}
    }

    /****************************************************************
     * 
     * 
     * Arithmetic operations
     * 
     **/

    private final void commuteOp(int mainOpcode, int secondaryOpcode,
				 cysaren.compiler.Location dest,
				 cysaren.compiler.Location s1,
				 cysaren.compiler.Location s2)
	throws CodeGenerationException
    {
	// Stack-slot destination: the result is computed into destProxy and stored at the end; each
	// source is brought into a register unless it already is one or is a constant that
	// fitsImm8Unsigned accepts as an instruction literal. The proxies come from
	// AlphaTempRegisterAlloc on every call.
	if (dest instanceof RegisterOffset) {
	    Register destProxy = AlphaTempRegisterAlloc.allocateRegister();
	    Register s2Proxy = AlphaTempRegisterAlloc.allocateRegister();

	    if (s1 instanceof cysaren.machinecode.Register) {
		Register s1Proxy = (Register) s1;

		if (s2 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, s1Proxy,
			(cysaren.machinecode.Register) s2, secondaryOpcode,
			destProxy);
		else if (s2 instanceof RegisterOffset) {
		    cs.gen_mov(s2Proxy, (RegisterOffset) s2);
		    cs.operate(mainOpcode, s1Proxy, s2Proxy, secondaryOpcode,
			destProxy);
		} else {
		    int constant = ((cysaren.machinecode.Immediate) s2).getValue();

		    // Example: Immediate(12) is encoded in the instruction when fitsImm8Unsigned(12)
		    // holds; a constant the check rejects is loaded into s2Proxy first.
		    if (CodeStream.fitsImm8Unsigned(constant))
			cs.operate(mainOpcode, s1Proxy, constant,
			    secondaryOpcode, destProxy);
		    else {
			cs.gen_mov(s2Proxy, constant);
			cs.operate(mainOpcode, s1Proxy, s2Proxy,
			    secondaryOpcode, destProxy);
		    }
		}
	    } else {
		// Here s1 is a stack slot or an Immediate, and movLocation loads either kind into the
		// proxy.
		Register s1Prox = AlphaTempRegisterAlloc.allocateRegister();

		movLocation(s1Prox, s1);
		if (s2 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, s1Prox,
			(cysaren.machinecode.Register) s2, secondaryOpcode,
			destProxy);
		else if (s2 instanceof RegisterOffset) {
		    cs.gen_mov(s2Proxy, (RegisterOffset) s2);
		    cs.operate(mainOpcode, s1Prox, s2Proxy, secondaryOpcode,
			destProxy);
		} else {
		    int constant = ((cysaren.machinecode.Immediate) s2).getValue();

		    if (CodeStream.fitsImm8Unsigned(constant))
			cs.operate(mainOpcode, s1Prox, constant,
			    secondaryOpcode, destProxy);
		    else {
			cs.gen_mov(s2Proxy, constant);
			cs.operate(mainOpcode, s1Prox, s2Proxy,
			    secondaryOpcode, destProxy);
		    }
		}
	    }

	    // dest is written only after both sources have been read, so dest may be the same slot as
	    // a source.
	    cs.gen_mov((RegisterOffset) dest, destProxy);
	} else {
	    // Register destination: the result is written straight to d without a proxy.
	    cysaren.machinecode.Register d = (cysaren.machinecode.Register) dest;

	    Register s1Proxy = AlphaTempRegisterAlloc.allocateRegister();

	    if (s2 instanceof cysaren.machinecode.Register) {
		Register s2Proxy = (cysaren.machinecode.Register) s2;

		if (s1 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, (cysaren.machinecode.Register) s1,
			s2Proxy, secondaryOpcode, d);
		else if (s1 instanceof cysaren.machinecode.Immediate) {
		    // An Immediate s1 with a register s2 is handled by swapping operands so the constant
		    // becomes the literal operand; this is valid only because commuteOp serves addInt,
		    // mulInt, andInt, orInt, xorInt and their long forms. Example: addInt(r, Immediate(3),
		    // r5) emits the operation on r5 with literal 3.
		    int constant = ((cysaren.machinecode.Immediate) s1).getValue();

		    if (CodeStream.fitsImm8Unsigned(constant))
			cs.operate(mainOpcode, s2Proxy, constant,
			    secondaryOpcode, d);
		    else {
			cs.gen_mov(s1Proxy, constant);
			cs.operate(mainOpcode, s1Proxy, s2Proxy,
			    secondaryOpcode, d);
		    }
		} else {
		    // s1 in a stack slot is loaded into s1Proxy, keeping s1 first.
		    cs.gen_mov(s1Proxy, (RegisterOffset) s1);
		    cs.operate(mainOpcode, s1Proxy, s2Proxy, secondaryOpcode, d);
		}
	    } else {
		Register s2Prox = AlphaTempRegisterAlloc.allocateRegister();

		// s2 in memory is loaded into s2Prox and then placed first whenever s1 is a register or a
		// small constant, again relying on operand order not mattering.
		if (s2 instanceof RegisterOffset) {
		    cs.gen_mov(s2Prox, (RegisterOffset) s2);
		    if (s1 instanceof cysaren.machinecode.Register)
			cs.operate(mainOpcode, s2Prox,
			    (cysaren.machinecode.Register) s1, secondaryOpcode, d);
		    else if (s1 instanceof cysaren.machinecode.Immediate) {
			int constant = ((cysaren.machinecode.Immediate) s1).getValue();

			if (CodeStream.fitsImm8Unsigned(constant))
			    cs.operate(mainOpcode, s2Prox, constant,
				secondaryOpcode, d);
			else {
			    cs.gen_mov(s1Proxy, constant);
			    cs.operate(mainOpcode, s1Proxy, s2Prox,
				secondaryOpcode, d);
			}
		    } else {
			cs.gen_mov(s1Proxy, (RegisterOffset) s1);
			cs.operate(mainOpcode, s1Proxy, s2Prox, secondaryOpcode, d);
		    }
		} else {
		    // Both the constant-s2 cases keep s1 as the first operand, so no swap is needed here.
		    int s2Const = ((cysaren.machinecode.Immediate) s2).getValue();

		    if (s1 instanceof cysaren.machinecode.Register) {
			Register s1Reg = (cysaren.machinecode.Register) s1;

			if (CodeStream.fitsImm8Unsigned(s2Const))
			    cs.operate(mainOpcode, s1Reg, s2Const, secondaryOpcode,
				d);
			else {
			    cs.gen_mov(s2Prox, s2Const);
			    cs.operate(mainOpcode, s1Reg, s2Prox,
				secondaryOpcode, d);
			}
		    } else {
			// s1 is a stack slot or an Immediate here, loaded into s1Proxy by movLocation.
			movLocation(s1Proxy, s1);

			if (CodeStream.fitsImm8Unsigned(s2Const))
			    cs.operate(mainOpcode, s1Proxy, s2Const, secondaryOpcode,
				d);
			else {
			    cs.gen_mov(s2Prox, s2Const);
			    cs.operate(mainOpcode, s1Proxy, s2Prox,
				secondaryOpcode, d);
			}
		    }
		}
	    }
	}
    }

    /**
       This is a generic function for the four FP arithmetic ops,
       plus negation.
    */

    private final void genericOpFP(int mainOpcode, int secondaryOpcode,
		       cysaren.compiler.Location dest, cysaren.compiler.Location s1,
		       cysaren.compiler.Location s2) throws CodeGenerationException
    {
	// Three FP temporaries are taken on every call, whether or not the chosen path uses them.
	AlphaFPRegister s2tmp = AlphaTempRegisterAlloc.allocateFPRegister();
	AlphaFPRegister s1tmp = AlphaTempRegisterAlloc.allocateFPRegister();
	AlphaFPRegister dtmp = AlphaTempRegisterAlloc.allocateFPRegister();

	// Stack-slot destination: the result is built in dtmp and stored after the trap barrier.
	if (dest instanceof RegisterOffset) {
	    if (s1 instanceof AlphaFPRegister) {
		AlphaFPRegister s1tr = (AlphaFPRegister) s1;

		if (s2 instanceof AlphaFPRegister)
		    cs.operate(mainOpcode, s1tr, (AlphaFPRegister) s2,
			secondaryOpcode, dtmp);
		else {
		    cs.gen_mov(s2tmp, (RegisterOffset) s2);
		    cs.operate(mainOpcode, s1tr, s2tmp, secondaryOpcode, dtmp);
		}
	    } else {
		// A memory s1 is loaded straight into dtmp, which then serves as both first operand and
		// result.
		movLocation(dtmp, s1);
		if (s2 instanceof AlphaFPRegister)
		    cs.operate(mainOpcode, dtmp, (AlphaFPRegister) s2,
			secondaryOpcode, dtmp);
		else {
		    cs.gen_mov(s2tmp, (RegisterOffset) s2);
		    cs.operate(mainOpcode, dtmp, s2tmp, secondaryOpcode, dtmp);
		}
	    }

	    // gen_trapb is emitted after the FP operation and before its result leaves the working
	    // register, here before the store.
	    cs.gen_trapb();
	    cs.gen_mov((RegisterOffset) dest, dtmp);
	} else {
	    AlphaFPRegister d = (AlphaFPRegister) dest;
	    // Aliasing is detected by reference equality, so it is caught only when dest is the same
	    // register object as a source.
	    boolean destOverlap = ((d == s1) || (d == s2));

	    // An aliased destination is redirected to dtmp and copied to the real register after the
	    // trap barrier.
	    if (destOverlap)
		d = dtmp;

	    // Sources are either FP registers or stack slots; an Immediate source fails the
	    // RegisterOffset cast.
	    if (s2 instanceof AlphaFPRegister) {
		AlphaFPRegister s2r = (AlphaFPRegister) s2;

		if (s1 instanceof AlphaFPRegister)
		    cs.operate(mainOpcode, (AlphaFPRegister) s1, s2r,
			secondaryOpcode, d);
		else {
		    cs.gen_mov(s1tmp, (RegisterOffset) s1);
		    cs.operate(mainOpcode, s1tmp, s2r, secondaryOpcode, d);
		}
	    } else {
		cs.gen_mov(s2tmp, (RegisterOffset) s2);
		if (s1 instanceof AlphaFPRegister)
		    cs.operate(mainOpcode, (AlphaFPRegister) s1, s2tmp,
			secondaryOpcode, d);
		else {
		    cs.gen_mov(s1tmp, (RegisterOffset) s1);
		    cs.operate(mainOpcode, s1tmp, s2tmp, secondaryOpcode, d);
		}
	    }

	    cs.gen_trapb();

	    if (destOverlap)
		cs.gen_mov((AlphaFPRegister) dest, dtmp);
	}
    }

    /**
       Generic op for non-commutative operations
    */

    private final void nonCommuteOp(int mainOpcode, int secondaryOpcode,
		       cysaren.compiler.Location dest, cysaren.compiler.Location s1,
		       cysaren.compiler.Location s2, boolean trim) throws CodeGenerationException
    {
	// Both source proxies are allocated up front on every call, used or not.
	Register s1Proxy = AlphaTempRegisterAlloc.allocateRegister();
	Register s2Proxy = AlphaTempRegisterAlloc.allocateRegister();

	// Stack-slot destination: same shape as in commuteOp, but operands are never swapped.
	if (dest instanceof RegisterOffset) {
	    Register destProxy = AlphaTempRegisterAlloc.allocateRegister();

	    if (s1 instanceof cysaren.machinecode.Register) {
		Register s1Reg = (cysaren.machinecode.Register) s1;

		if (s2 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, s1Reg,
			(cysaren.machinecode.Register) s2, secondaryOpcode, destProxy);
		else if (s2 instanceof RegisterOffset) {
		    cs.gen_mov(s2Proxy, (RegisterOffset) s2);
		    cs.operate(mainOpcode, s1Reg, s2Proxy, secondaryOpcode,
			destProxy);
		} else {
		    int constant = ((cysaren.machinecode.Immediate) s2).getValue();

		    if (CodeStream.fitsImm8Unsigned(constant))
			cs.operate(mainOpcode, s1Reg, constant,
			    secondaryOpcode, destProxy);
		    else {
			cs.gen_mov(s2Proxy, constant);
			cs.operate(mainOpcode, s1Reg, s2Proxy,
			    secondaryOpcode, destProxy);
		    }
		}
	    } else {
		movLocation(s1Proxy, s1);
		if (s2 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, s1Proxy,
			(cysaren.machinecode.Register) s2, secondaryOpcode,
			destProxy);
		else if (s2 instanceof RegisterOffset) {
		    cs.gen_mov(s2Proxy, (RegisterOffset) s2);
		    cs.operate(mainOpcode, s1Proxy, s2Proxy, secondaryOpcode,
			destProxy);
		} else {
		    int constant = ((cysaren.machinecode.Immediate) s2).getValue();

		    if (CodeStream.fitsImm8Unsigned(constant))
			cs.operate(mainOpcode, s1Proxy, constant,
			    secondaryOpcode, destProxy);
		    else {
			cs.gen_mov(s2Proxy, constant);
			cs.operate(mainOpcode, s1Proxy, s2Proxy,
			    secondaryOpcode, destProxy);
		    }
		}
	    }

	    cs.gen_mov((RegisterOffset) dest, destProxy);
	} else {
	    cysaren.machinecode.Register d = (cysaren.machinecode.Register) dest;

	    // Register destination: unlike commuteOp, an Immediate s1 is always loaded into s1Proxy so
	    // operand order is kept. Example: subInt(r, Immediate(10), r4) loads 10 into s1Proxy and
	    // emits the operation with s1Proxy first and r4 second.
	    if (s2 instanceof cysaren.machinecode.Register) {
		cysaren.machinecode.Register s2Reg = (cysaren.machinecode.Register) s2;

		if (s1 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, (cysaren.machinecode.Register) s1,
			s2Reg, secondaryOpcode, d);
		else if (s1 instanceof RegisterOffset) {
		    cs.gen_mov(s1Proxy, (RegisterOffset) s1);
		    cs.operate(mainOpcode, s1Proxy, s2Reg, secondaryOpcode, d);
		} else {
		    int constant = ((cysaren.machinecode.Immediate) s1).getValue();

		    cs.gen_mov(s1Proxy, constant);
		    cs.operate(mainOpcode, s1Proxy, s2Reg, secondaryOpcode, d);
		}
	    } else if (s2 instanceof RegisterOffset) {
		cs.gen_mov(s2Proxy, (RegisterOffset) s2);

		if (s1 instanceof cysaren.machinecode.Register)
		    cs.operate(mainOpcode, (cysaren.machinecode.Register) s1,
			s2Proxy, secondaryOpcode, d);
		else {
		    movLocation(s1Proxy, s1);
		    cs.operate(mainOpcode, s1Proxy, s2Proxy, secondaryOpcode,
			d);
		}
	    } else {
		int constant = ((cysaren.machinecode.Immediate) s2).getValue();

		// Only s2 may be an instruction literal; a constant the check rejects is loaded into
		// s2Proxy.
		if (CodeStream.fitsImm8Unsigned(constant)) {
		    if (s1 instanceof cysaren.machinecode.Register)
			cs.operate(mainOpcode, (cysaren.machinecode.Register) s1,
			    constant, secondaryOpcode, d);
		    else {
			movLocation(s1Proxy, s1);
			cs.operate(mainOpcode, s1Proxy, constant,
			    secondaryOpcode, d);
		    }
		} else {
		    cs.gen_mov(s2Proxy, constant);
		    if (s1 instanceof cysaren.machinecode.Register)
			cs.operate(mainOpcode, (cysaren.machinecode.Register) s1,
			    s2Proxy, secondaryOpcode, d);
		    else {
			movLocation(s1Proxy, s1);
			cs.operate(mainOpcode, s1Proxy, s2Proxy,
			    secondaryOpcode, d);
		    }
		}
	    }

	    // trim applies the operation convertLongToInt uses (INTA with the zero register) to bring a
	    // 64-bit shift result back to int form. It is emitted only for a register dest.
	    if (trim)
		cs.operate(AlphaCodeStream.INTA, d, zero, 0, d);
	}
    }

    public void addInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Int and long addition use the same main code and differ only in the secondary code, 0x00
	// against 0x20.
	commuteOp(AlphaCodeStream.INTA, 0x00, dest, arg1, arg2);
    }

    public void addLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(AlphaCodeStream.INTA, 0x20, dest, arg1, arg2);
    }

    public void addFloat(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Float and double forms differ in the secondary code: add, sub, mul and div use 0x580 to
	// 0x583 for float and 0x5a0 to 0x5a3 for double.
	genericOpFP(AlphaCodeStream.FLTI, 0x580, dest, arg1, arg2);
    }

    public void addDouble(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x5a0, dest, arg1, arg2);
    }

    public void subInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Subtraction goes through nonCommuteOp so arg1 stays the first operand; int uses secondary
	// 0x09, long 0x29.
	nonCommuteOp(AlphaCodeStream.INTA, 0x09, dest, arg1, arg2, false);
    }

    public void subLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	nonCommuteOp(AlphaCodeStream.INTA, 0x29, dest, arg1, arg2, false);
    }

    public void subFloat(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x581, dest, arg1, arg2);
    }

    public void subDouble(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x5a1, dest, arg1, arg2);
    }

    public void mulInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Multiplication uses main code 19 through commuteOp; the long form again differs only by
	// secondary 0x20.
	commuteOp(19, 0x00, dest, arg1, arg2);
    }

    public void mulLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(19, 0x20, dest, arg1, arg2);
    }

    public void mulFloat(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x582, dest, arg1, arg2);
    }

    public void mulDouble(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x5a2, dest, arg1, arg2);
    }

    public void divInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Integer division has no inline instruction here: arg1 goes in a0, arg2 in a1, the INTDIV
	// routine is called and the quotient is read from v0.
	movLocation(a0, arg1);
	movLocation(a1, arg2);
	cs.gen_call(INTDIV);

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, v0);
	else
	    cs.gen_mov((RegisterOffset) dest, v0);
    }

    public void divLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	movLocation(a0, arg1);
	movLocation(a1, arg2);
	// Same calling pattern as divInt with the LONGDIV routine.
	cs.gen_call(LONGDIV);

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, v0);
	else
	    cs.gen_mov((RegisterOffset) dest, v0);
    }

    public void divFloat(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x583, dest, arg1, arg2);
    }

    public void divDouble(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTI, 0x5a3, dest, arg1, arg2);
    }

    public void remInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	movLocation(a0, arg1);
	movLocation(a1, arg2);
	// Remainder uses the same a0, a1 to v0 pattern as division, with the REMINT routine.
	cs.gen_call(REMINT);

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, v0);
	else
	    cs.gen_mov((RegisterOffset) dest, v0);
    }

    public void remLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	movLocation(a0, arg1);
	movLocation(a1, arg2);
	// Same pattern as remInt with the REMLONG routine.
	cs.gen_call(REMLONG);

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, v0);
	else
	    cs.gen_mov((RegisterOffset) dest, v0);
    }

    public void remFloat(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// FP remainder passes its operands in fp16 and fp17 and reads the result from fp0 after the
	// REMFLOAT call.
	movLocation(fp16, arg1);
	movLocation(fp17, arg2);
	cs.gen_call(REMFLOAT);

	if (dest instanceof AlphaFPRegister)
	    cs.gen_mov((AlphaFPRegister) dest, fp0);
	else
	    cs.gen_mov((RegisterOffset) dest, fp0);
    }

    public void remDouble(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	movLocation(fp16, arg1);
	movLocation(fp17, arg2);
	// Same register pattern as remFloat with the REMDOUBLE routine.
	cs.gen_call(REMDOUBLE);

	if (dest instanceof AlphaFPRegister)
	    cs.gen_mov((AlphaFPRegister) dest, fp0);
	else
	    cs.gen_mov((RegisterOffset) dest, fp0);
    }

    public void negInt(cysaren.compiler.Location dest, cysaren.compiler.Location src) throws CodeGenerationException
    {
	// Emits the subInt operation with the zero register as first operand, so dest gets 0 minus
	// src; example: src 5 gives -5.
	nonCommuteOp(AlphaCodeStream.INTA, 0x09, dest, zero, src, false);
    }

    public void negLong(cysaren.compiler.Location dest, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// The long form uses the subLong code 0x29 the same way.
	nonCommuteOp(AlphaCodeStream.INTA, 0x29, dest, zero, src, false);
    }

    public void negFloat(cysaren.compiler.Location dest, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// src is passed as both operands to FLTL with secondary 0x21; negDouble emits exactly the same
	// code.
	genericOpFP(AlphaCodeStream.FLTL, 0x21, dest, src, src);
    }

    public void negDouble(cysaren.compiler.Location dest, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	genericOpFP(AlphaCodeStream.FLTL, 0x21, dest, src, src);
    }

    public void complementBoolean(cysaren.compiler.Location dest, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// Emits compare code 45, the one ifIntEqualJump uses, between src and the zero register, so
	// dest gets that comparison's result.
	if (src instanceof cysaren.machinecode.Register) {
	    if (dest instanceof cysaren.machinecode.Register) {
		cs.gen_cmp(45, (cysaren.machinecode.Register) dest,
		    (cysaren.machinecode.Register) src, zero);
	    } else {
		// A stack-slot destination takes the result through v0.
		cs.gen_cmp(45, v0, (cysaren.machinecode.Register) src, zero);
		cs.gen_mov((RegisterOffset) dest, v0);
	    }
	} else {
	    // A memory source is loaded into v0 first; v0 then also holds the result when dest is a
	    // stack slot.
	    cs.gen_mov(v0, (RegisterOffset) src);

	    if (dest instanceof cysaren.machinecode.Register) {
		cs.gen_cmp(45, (cysaren.machinecode.Register) dest, v0, zero);
	    } else {
		cs.gen_cmp(45, v0, v0, zero);
		cs.gen_mov((RegisterOffset) dest, v0);
	    }
	}
    }

    public void complementCanonicalBoolean(cysaren.compiler.Location dest, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// XOR with 1 flips bit 0: 0 becomes 1 and 1 becomes 0, while other bits pass through
	// unchanged, so 2 would become 3.
	xorInt(dest, src, new Immediate(1));
    }

    public void shiftIntLeft(cysaren.compiler.Location dest,
		     cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Java uses only the low five bits of an int shift count; a constant count is masked at
	// compile time, e.g. 33 becomes 1 and 32 becomes 0.
	if (arg2 instanceof cysaren.machinecode.Immediate)
	    arg2 = new cysaren.machinecode.Immediate(0x1f & ((cysaren.machinecode.Immediate) arg2).getValue());
	else {
	    // A register or memory count is ANDed with 31 at run time into countProxy, using INTL with
	    // function 0, the operation andInt emits, so the count's own location is left unchanged.
	    Register countProxy = AlphaTempRegisterAlloc.allocateRegister();

	    if (arg2 instanceof cysaren.machinecode.Register)
		cs.operate(AlphaCodeStream.INTL, (cysaren.machinecode.Register) arg2, 31, 0, countProxy);
	    else {
		cs.gen_mov(countProxy, (RegisterOffset) arg2);
		cs.operate(AlphaCodeStream.INTL, countProxy, 31, 0, countProxy);
	    }
	    arg2 = countProxy;
	}

	// trim is true, so a register result is brought back to int form after the 64-bit left shift.
	nonCommuteOp(AlphaCodeStream.INTS, 0x39, dest, arg1, arg2, true);
    }

    public void shiftLongLeft(cysaren.compiler.Location dest,
		      cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// Long shifts pass the count through unmasked and without trim.
	nonCommuteOp(AlphaCodeStream.INTS, 0x39, dest, arg1, arg2, false);
    }

    public void shiftIntRight(cysaren.compiler.Location dest,
		      cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	if (arg2 instanceof cysaren.machinecode.Immediate)
	    arg2 = new cysaren.machinecode.Immediate(0x1f & ((cysaren.machinecode.Immediate) arg2).getValue());
	else {
	    Register countProxy = AlphaTempRegisterAlloc.allocateRegister();

	    if (arg2 instanceof cysaren.machinecode.Register)
		cs.operate(AlphaCodeStream.INTL, (cysaren.machinecode.Register) arg2, 31, 0, countProxy);
	    else {
		cs.gen_mov(countProxy, (RegisterOffset) arg2);
		cs.operate(AlphaCodeStream.INTL, countProxy, 31, 0, countProxy);
	    }
	    arg2 = countProxy;
	}

	// The int right shift masks its count like shiftIntLeft but needs no trim.
	nonCommuteOp(AlphaCodeStream.INTS, 0x3c, dest, arg1, arg2, false);
    }

    public void shiftLongRight(cysaren.compiler.Location dest,
		       cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	nonCommuteOp(AlphaCodeStream.INTS, 0x3c, dest, arg1, arg2, false);
    }

    public void shiftUnsignedIntRight(cysaren.compiler.Location dest,
			      cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// value is a temporary copy of arg1, so the preparatory operation below never changes arg1's
	// own location.
	Register value = AlphaTempRegisterAlloc.allocateRegister();

	movLocation(value, arg1);
	if (arg2 instanceof cysaren.machinecode.Immediate) {
	    int shiftCount = 0x1f & ((cysaren.machinecode.Immediate) arg2).getValue();

	    // A masked count of zero turns the shift into a plain copy of arg1; example: counts 32 and
	    // 64 both mask to 0.
	    if (shiftCount == 0x0) {
		copy(dest, arg1);
		return;
	    }
	    arg2 = new Immediate(shiftCount);
	} else {
	    Register countProxy = AlphaTempRegisterAlloc.allocateRegister();

	    if (arg2 instanceof cysaren.machinecode.Register)
		cs.operate(AlphaCodeStream.INTL, (cysaren.machinecode.Register) arg2, 31, 0, countProxy);
	    else {
		cs.gen_mov(countProxy, (RegisterOffset) arg2);
		cs.operate(AlphaCodeStream.INTL, countProxy, 31, 0, countProxy);
	    }
	    arg2 = countProxy;
	}

	// value is first passed through INTS with literal 0xf0 and function 0x30, then shifted with
	// 0x34, the code shiftUnsignedLongRight uses, and trimmed back to int form.
	cs.operate(AlphaCodeStream.INTS, value, 0xf0, 0x30, value);
	nonCommuteOp(AlphaCodeStream.INTS, 0x34, dest, value, arg2, true);
    }

    public void shiftUnsignedLongRight(cysaren.compiler.Location dest,
			       cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	nonCommuteOp(AlphaCodeStream.INTS, 0x34, dest, arg1, arg2, false);
    }

    public void andInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	// and, or and xor all use INTL with function 0x00, 0x20 and 0x40; the int and long forms emit
	// the same instruction.
	commuteOp(AlphaCodeStream.INTL, 0x00, dest, arg1, arg2);
    }

    public void andLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(AlphaCodeStream.INTL, 0x00, dest, arg1, arg2);
    }

    public void orInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(AlphaCodeStream.INTL, 0x20, dest, arg1, arg2);
    }

    public void orLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(AlphaCodeStream.INTL, 0x20, dest, arg1, arg2);
    }

    public void xorInt(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(AlphaCodeStream.INTL, 0x40, dest, arg1, arg2);
    }

    public void xorLong(cysaren.compiler.Location dest, cysaren.compiler.Location arg1, cysaren.compiler.Location arg2)
	throws CodeGenerationException
    {
	commuteOp(AlphaCodeStream.INTL, 0x40, dest, arg1, arg2);
    }

    /**
       Emit code to convert type @type1 to type @type2
    */

    public void convertIntToLong(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// v0 serves as the holding register when src is not already in one.
	Register s = v0;

	if (src instanceof Register)
	    s = (Register) src;
	else
	    movLocation(s, src);
	// The value is moved unchanged; no extension instruction is emitted.
	if (dst instanceof Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, s);	// sign is guaranteed not to exceed
								// precision of input
	else
	    cs.gen_mov((RegisterOffset) dst, s);
    }

    public void convertIntToFloat(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	boolean srcIsReg = src instanceof cysaren.machinecode.Register;
	boolean srcIsLit = src instanceof cysaren.machinecode.Immediate;
	boolean needsExt = false;

	// The cstackEE slot is borrowed as the in-memory staging area; its old contents are saved in
	// t0 and put back after the load.
	RegisterOffset dataInMemory = frame.cstackEE;
	AlphaFPRegister worker = AlphaTempRegisterAlloc.allocateFPRegister();

	// For FP conversions, data *always* has to be in memory.
	// To minimize register contention, put it where the machine expects it.

	if (srcIsReg) {
	    // The slot's old value is saved in t0 before the register value overwrites it.
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(dataInMemory, (Register) src);
	} else if (srcIsLit) {
	    // A literal source is loaded into t1 and stored into the borrowed slot, so t0 and t1 are
	    // both clobbered.
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(t1, ((Immediate) src).getValue());

	    cs.gen_mov(dataInMemory, t1);
	} else {
	    // A source already in memory is loaded from its own slot, with no save and restore;
	    // needsExt asks for the 32-to-64-bit extension after the load.
	    dataInMemory = (RegisterOffset) src;
	    needsExt = true;
	}

	// An FP register destination becomes the working register, which avoids a final store.
	if (dst instanceof AlphaFPRegister)
	    worker = (AlphaFPRegister) dst;

	cs.gen_mov(worker, dataInMemory);
	if (needsExt)
	    cs.operate(AlphaCodeStream.FLTL, fpzero, worker, 0x010, worker);	// extend from 32
								// to 64
								// significant bits
	cs.operate(AlphaCodeStream.FLTI, fpzero, worker, 0x0bc, worker);

	// The borrowed slot is restored only for register and literal sources, the cases that wrote to
	// it.
	if (srcIsReg || srcIsLit)
	    cs.gen_mov(dataInMemory, t0);

	// A stack-slot destination receives the converted value from the temporary FP register.
	if (dst != worker)
	    cs.gen_mov((RegisterOffset) dst, worker);
    }

    public void convertIntToDouble(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	boolean srcIsReg = src instanceof cysaren.machinecode.Register;
	boolean srcIsLit = src instanceof cysaren.machinecode.Immediate;
	boolean needsExt = false;

	// Same staging and restore scheme as convertIntToFloat; only the final conversion code
	// differs, 0x0be instead of 0x0bc.
	RegisterOffset dataInMemory = frame.cstackEE;
	AlphaFPRegister worker = AlphaTempRegisterAlloc.allocateFPRegister();

	if (srcIsReg) {
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(dataInMemory, (Register) src);
	} else if (srcIsLit) {
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(t1, ((Immediate) src).getValue());

	    cs.gen_mov(dataInMemory, t1);
	} else {
	    dataInMemory = (RegisterOffset) src;
	    needsExt = true;
	}

	if (dst instanceof AlphaFPRegister)
	    worker = (AlphaFPRegister) dst;

	cs.gen_mov(worker, dataInMemory);
	if (needsExt)
	    cs.operate(AlphaCodeStream.FLTL, fpzero, worker, 0x010, worker);	// extend from 32
								// to 64
								// significant bits
	cs.operate(AlphaCodeStream.FLTI, fpzero, worker, 0x0be, worker);

	if (srcIsReg || srcIsLit)
	    cs.gen_mov(dataInMemory, t0);

	if (dst != worker)
	    cs.gen_mov((RegisterOffset) dst, worker);
    }

    public void convertLongToInt(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// Register to register: INTA with the zero register and function 0, the same operation
	// nonCommuteOp's trim emits, leaves the int form in d.
	if (src instanceof cysaren.machinecode.Register) {
	    cysaren.machinecode.Register s = (cysaren.machinecode.Register) src;

	    if (dst instanceof cysaren.machinecode.Register) {
		cysaren.machinecode.Register d = (cysaren.machinecode.Register) dst;

		cs.operate(AlphaCodeStream.INTA, s, zero, 0, d);
	    } else
		cs.gen_mov((RegisterOffset) dst, s);
	} else if (src instanceof RegisterOffset) {
	    // A memory source is loaded first; a memory-to-memory conversion goes through ACC.
	    RegisterOffset s = (RegisterOffset) src;

	    if (dst instanceof cysaren.machinecode.Register) {
		cysaren.machinecode.Register d = (cysaren.machinecode.Register) dst;

		cs.gen_mov(d, s);
		cs.operate(AlphaCodeStream.INTA, d, zero, 0, d);
	    } else {
		cs.gen_mov(ACC, s);
		cs.operate(AlphaCodeStream.INTA, ACC, zero, 0, ACC);
		cs.gen_mov((RegisterOffset) dst, ACC);
	    }
	} else {
	    // Immediate.getValue returns an int, which is widened to long here, so no narrowing is
	    // needed.
	    long value = ((cysaren.machinecode.Immediate) src).getValue();

	    if (dst instanceof cysaren.machinecode.Register)
		cs.gen_mov((cysaren.machinecode.Register) dst, value);
	    else {
		cs.gen_mov(ACC, value);
		cs.gen_mov((RegisterOffset) dst, ACC);
	    }
	}
    }

    public void convertLongToFloat(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	boolean srcIsReg = src instanceof cysaren.machinecode.Register;
	boolean srcIsLit = src instanceof cysaren.machinecode.Immediate;

	// Same staging in the borrowed cstackEE slot as convertIntToFloat, but with no extension step,
	// since a long fills the slot.
	RegisterOffset dataInMemory = frame.cstackEE;
	AlphaFPRegister worker = AlphaTempRegisterAlloc.allocateFPRegister();

	// For FP conversions, data *always* has to be in memory.
	// To minimize register contention, put it where the machine expects it.

	if (srcIsReg) {
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(dataInMemory, (Register) src);
	} else if (srcIsLit) {
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(t1, ((Immediate) src).getValue());

	    cs.gen_mov(dataInMemory, t1);
	} else
	    dataInMemory = (RegisterOffset) src;

	if (dst instanceof AlphaFPRegister)
	    worker = (AlphaFPRegister) dst;

	cs.gen_mov(worker, dataInMemory);
	cs.operate(AlphaCodeStream.FLTI, fpzero, worker, 0x0bc, worker);

	if (srcIsReg || srcIsLit)
	    cs.gen_mov(dataInMemory, t0);

	if (dst != worker)
	    cs.gen_mov((RegisterOffset) dst, worker);
    }

    /**
     * Mirrors convertLongToFloat with the double conversion code 0x0be.
     */
    public void convertLongToDouble(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	boolean srcIsReg = src instanceof cysaren.machinecode.Register;
	boolean srcIsLit = src instanceof cysaren.machinecode.Immediate;

	RegisterOffset dataInMemory = frame.cstackEE;
	AlphaFPRegister worker = AlphaTempRegisterAlloc.allocateFPRegister();

	if (srcIsReg) {
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(dataInMemory, (Register) src);
	} else if (srcIsLit) {
	    cs.gen_mov(t0, dataInMemory);
	    cs.gen_mov(t1, ((Immediate) src).getValue());

	    cs.gen_mov(dataInMemory, t1);
	} else
	    dataInMemory = (RegisterOffset) src;

	if (dst instanceof AlphaFPRegister)
	    worker = (AlphaFPRegister) dst;

	cs.gen_mov(worker, dataInMemory);
	cs.operate(AlphaCodeStream.FLTI, fpzero, worker, 0x0be, worker);

	if (srcIsReg || srcIsLit)
	    cs.gen_mov(dataInMemory, t0);

	if (dst != worker)
	    cs.gen_mov((RegisterOffset) dst, worker);
    }

    public void convertFloatToInt(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// Float and double conversions to int share one path because both are held in the same FP
	// register form.
	convertDoubleToInt(dst, src);
    }

    public void convertFloatToLong(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// The value for the runtime routine goes in fp16 and the result comes back in v0.
	movLocation(fp16, src);	// don't worry about width. double == float
	cs.gen_call(CONVERTFLOATTOLONG);	// works with both single
				// & double

	if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, v0);
	else
	    cs.gen_mov((RegisterOffset) dst, v0);
    }

    public void convertFloatToDouble(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// Alpha's native format is double. So just copy it over.

	if (dst instanceof AlphaFPRegister) {
	    // A float is already held in double form, so only an FP register or stack slot can be the
	    // source; a plain move suffices.
	    if (src instanceof AlphaFPRegister)
		cs.gen_mov((AlphaFPRegister) dst, (AlphaFPRegister) src);
	    else
		// src can't be Register
		cs.gen_mov((AlphaFPRegister) dst, (RegisterOffset) src);
	} else {
	    // dst isn't register
	    if (src instanceof AlphaFPRegister)
		cs.gen_mov((RegisterOffset) dst, (AlphaFPRegister) src);
	    else {
		// A memory-to-memory copy needs a temporary FP register, since there is no direct memory
		// move.
		AlphaFPRegister worker = AlphaTempRegisterAlloc.allocateFPRegister();

		cs.gen_mov(worker, (RegisterOffset) src);
		cs.gen_mov((RegisterOffset) dst, worker);
	    }
	}
    }

    public void convertDoubleToInt(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// The runtime routine takes the double in fp16 and returns the int in v0.
	movLocation(fp16, src);
	cs.gen_call(CONVERTDOUBLETOINT);

	if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, v0);
	else
	    cs.gen_mov((RegisterOffset) dst, v0);
    }

    public void convertDoubleToLong(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	movLocation(fp16, src);
	// Same fp16 to v0 pattern with the long conversion routine.
	cs.gen_call(CONVERTDOUBLETOLONG);

	if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, v0);
	else
	    cs.gen_mov((RegisterOffset) dst, v0);
    }

    public void convertDoubleToFloat(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// fp10 and fp11 are the defaults when dst or src is not an FP register.
	AlphaFPRegister d = fp10;
	AlphaFPRegister s = fp11;

	if (dst instanceof AlphaFPRegister)
	    d = (AlphaFPRegister) dst;

	if (src instanceof AlphaFPRegister)
	    s = (AlphaFPRegister) src;
	else
	    cs.gen_mov(s, (RegisterOffset) src);

	// FLTI with secondary 0x5ac converts s into d, and the trap barrier follows before d is used.
	cs.operate(AlphaCodeStream.FLTI, fpzero, s, 0x5ac, d);
	cs.gen_trapb();

	// When fp10 was kept as the working register, dst is a stack slot and receives the result from
	// it.
	if (d == fp10)
	    cs.gen_mov((RegisterOffset) dst, d);
    }

    public void convertIntToByte(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// Shifting left 56 then arithmetically right 56 keeps the low 8 bits sign-extended; example:
	// 0x1ff becomes 0xff and then -1, while 0x7f stays 127.
	if (dst instanceof cysaren.machinecode.Register) {
	    cysaren.machinecode.Register d = (cysaren.machinecode.Register) dst;

	    if (src instanceof cysaren.machinecode.Register)
		cs.gen_sll(d, (cysaren.machinecode.Register) src, 56); // left-shift-extend...
	    else {
		movLocation(d, src);
		cs.gen_sll(d, d, 56);
	    }
	    // The arithmetic right shift copies bit 7 into all the upper bits.
	    cs.gen_sra(d, d, 56);	// right-shift-extend
	} else {
	    // dst operand is a stack location
	    if (src instanceof cysaren.machinecode.Register)
		cs.gen_sll(v0, (cysaren.machinecode.Register) src, 56);
	    else {
		// A stack-slot destination does the same two shifts in v0 and stores the result.
		movLocation(v0, src);
		cs.gen_sll(v0, v0, 56);
	    }

	    cs.gen_sra(v0, v0, 56);
	    cs.gen_mov((RegisterOffset) dst, v0);
	}
    }

    public void convertIntToChar(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// v0 holds a non-register source and t0 holds the result for a stack-slot destination; both
	// are clobbered.
	Register s = v0;
	Register d = t0;

	if (src instanceof Register)
	    s = (Register) src;
	else
	    movLocation(s, src);

	if (dst instanceof Register)
	    d = (Register) dst;

	// One INTS operation with literal 0xfc and function 48 produces the char value; no separate
	// shifts are emitted.
	cs.operate(AlphaCodeStream.INTS, s, 0xfc, 48, d);

	if (d != dst)
	    cs.gen_mov((RegisterOffset) dst, d);
    }

    public void convertIntToShort(cysaren.compiler.Location dst, cysaren.compiler.Location src)
	throws CodeGenerationException
    {
	// Same shift pair as convertIntToByte with 48 bits; example: 0x18000 keeps 0x8000, which
	// sign-extends to -32768.
	if (dst instanceof cysaren.machinecode.Register) {
	    cysaren.machinecode.Register d = (cysaren.machinecode.Register) dst;

	    if (src instanceof cysaren.machinecode.Register)
		cs.gen_sll(d, (cysaren.machinecode.Register) src, 48);
	    else {
	        movLocation(d, src);
		cs.gen_sll(d, d, 48);
	    }
	    cs.gen_sra(d, d, 48);
	} else {
	    if (src instanceof cysaren.machinecode.Register)
		cs.gen_sll(v0, (cysaren.machinecode.Register) src, 48);
	    else {
		movLocation(v0, src);
		cs.gen_sll(v0, v0, 48);
	    }

	    cs.gen_sra(v0, v0, 48);
	    cs.gen_mov((RegisterOffset) dst, v0);
	}
    }

    /****************************************************************
     * 
     * 
     * Conditional branch functions
     * 
     **/

    private void comparisonZero(int brOpcode, cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	// ACC is the scratch register for a memory value, and a zero constant becomes the zero
	// register with no load emitted.
	Register comparator = locationInRegister(loc, ACC);

	// Only one branch is emitted; the branch code alone selects the test against zero.
	cs.gen_branch(brOpcode, comparator, (CodeLabel) dest);
    }

    private void comparison(int compOpcode, int brOpcode, cysaren.compiler.Location loc1,
        cysaren.compiler.Location loc2, Label dest, int negBrOpcode) throws CodeGenerationException
    {
	// loc1 is placed in t0 if needed, loc2 in v0 if needed, and the compare result goes in t1.
	Register comp1 = locationInRegister(loc1, t0);
	Register comp2 = v0;
	Register compTarget = t1;
	CodeLabel d = (CodeLabel) dest;

	if (loc2 instanceof Immediate) {
	    int value = ((Immediate) loc2).getValue();

	    // Comparing against literal 0 skips the compare: negBrOpcode is the code of the matching
	    // zero test, e.g. ifIntLessThanJump passes 58, the code ifIntLessThanZeroJump uses.
	    if (value == 0) {
		cs.gen_branch(negBrOpcode, comp1, d);
		return;
	    } else if (CodeStream.fitsImm8Unsigned(value))
		cs.gen_cmp(compOpcode, compTarget, comp1, value);
	    else {
		// A constant that fitsImm8Unsigned rejects is loaded into v0 before the compare.
		cs.gen_mov(comp2, value);
		cs.gen_cmp(compOpcode, compTarget, comp1, comp2);
	    }
	} else {
	    if (loc2 instanceof Register)
		comp2 = (Register) loc2;
	    else
		cs.gen_mov(comp2, (RegisterOffset) loc2);
	    cs.gen_cmp(compOpcode, compTarget, comp1, comp2);
	}
	// Callers branch on t1 with 61 or 57, the codes of ifIntNotEqualZeroJump and
	// ifIntEqualZeroJump; e.g. ifIntGreaterThanOrEqualJump reuses the compare code 77 of
	// ifIntLessThanJump with 57, jumping on the opposite outcome.
	cs.gen_branch(brOpcode, compTarget, d);
    }

    /**
       Compare for FP ops. Adjust for comparison type here,
       not in the (typical) caller.
    */

    private void doubleComparison(int fpCompOpcode, int brOpcode,
          cysaren.compiler.Location loc1, cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	// fp0 and fp1 hold memory operands, so they are clobbered; every call reloads its operands.
	AlphaFPRegister comp1 = fp0;
	AlphaFPRegister comp2 = fp1;

	if (loc1 instanceof AlphaFPRegister)
	    comp1 = (AlphaFPRegister) loc1;
	else
	    cs.gen_mov(comp1, (RegisterOffset) loc1);

	if (loc2 instanceof AlphaFPRegister)
	    comp2 = (AlphaFPRegister) loc2;
	else
	    cs.gen_mov(comp2, (RegisterOffset) loc2);

	// The compare result goes in fp30, and the trap barrier precedes the branch that reads it.
	cs.gen_FPcmp(fpCompOpcode, fp30, comp1, comp2);
	cs.gen_trapb();
	cs.gen_branch(brOpcode, fp30, (CodeLabel) dest);
    }

    public void ifIntEqualZeroJump(cysaren.compiler.Location loc, Label dest) throws CodeGenerationException
    {
	// The six zero tests differ only in branch code; the long forms reuse the same codes.
	comparisonZero(57, loc, dest);
    }

    public void ifIntNotEqualZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	comparisonZero(61, loc, dest);
    }

    public void ifIntLessThanZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	comparisonZero(58, loc, dest);
    }

    public void ifIntGreaterThanOrEqualZeroJump(cysaren.compiler.Location loc,
						Label dest)
	throws CodeGenerationException
    {
	comparisonZero(62, loc, dest);
    }

    public void ifIntGreaterThanZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	comparisonZero(63, loc, dest);
    }

    public void ifIntLessThanOrEqualZeroJump(cysaren.compiler.Location loc,
					     Label dest)
	throws CodeGenerationException
    {
	comparisonZero(59, loc, dest);
    }

    public void ifIntEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
			       Label dest)
	throws CodeGenerationException
    {
	// Compare code 45 with branch 61; a literal-zero loc2 falls back to 57, the code of
	// ifIntEqualZeroJump.
	comparison(45, 61, loc1, loc2, dest, 57);
    }

    public void ifIntNotEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				  Label dest)
	throws CodeGenerationException
    {
	// Same compare code 45 with branch 57, so it jumps on the opposite outcome to ifIntEqualJump.
	comparison(45, 57, loc1, loc2, dest, 61);
    }

    public void ifIntLessThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				  Label dest)
	throws CodeGenerationException
    {
	// Compare code 77 with branch 61; a literal-zero loc2 falls back to 58, the less-than-zero
	// code.
	comparison(77, 61, loc1, loc2, dest, 58);
    }

    public void ifIntGreaterThanOrEqualJump(cysaren.compiler.Location loc1,
					    cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	comparison(77, 57, loc1, loc2, dest, 62);
    }

    public void ifIntGreaterThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				     Label dest)
	throws CodeGenerationException
    {
	// Compare code 109 is the one ifIntLessThanOrEqualJump uses, here followed by branch 57.
	comparison(109, 57, loc1, loc2, dest, 63);
    }

    public void ifIntLessThanOrEqualJump(cysaren.compiler.Location loc1,
					 cysaren.compiler.Location loc2,
					 Label dest)
	throws CodeGenerationException
    {
	comparison(109, 61, loc1, loc2, dest, 59);

    }

    public void ifIntInBoundsJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				  Label dest)
	throws CodeGenerationException
    {
	// Compare code 29, also used by tableSwitch for its range check; a literal-zero loc2 falls
	// back to 57.
	comparison(29, 61, loc1, loc2, dest, 57);
    }

    public void ifIntNotInBoundsJump(cysaren.compiler.Location loc1,
				     cysaren.compiler.Location loc2,
				     Label dest)
	throws CodeGenerationException
    {
	comparison(29, 57, loc1, loc2, dest, 61);
    }

    public void ifLongEqualZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	// The long zero tests emit the same code as the int forms.
	comparisonZero(57, loc, dest);
    }

    public void ifLongNotEqualZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	comparisonZero(61, loc, dest);
    }

    public void ifLongLessThanZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	comparisonZero(58, loc, dest);
    }

    public void ifLongGreaterThanOrEqualZeroJump(cysaren.compiler.Location loc,
						 Label dest)
	throws CodeGenerationException
    {
	comparisonZero(62, loc, dest);
    }

    public void ifLongGreaterThanZeroJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	comparisonZero(63, loc, dest);
    }

    public void ifLongLessThanOrEqualZeroJump(cysaren.compiler.Location loc,
					      Label dest)
	throws CodeGenerationException
    {
	comparisonZero(59, loc, dest);
    }

    public void ifLongEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				Label dest)
	throws CodeGenerationException
    {
	// The long two-operand tests use the same compare and branch codes as the int forms.
	comparison(45, 61, loc1, loc2, dest, 57);
    }

    public void ifLongNotEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				   Label dest)
	throws CodeGenerationException
    {
	comparison(45, 57, loc1, loc2, dest, 61);
    }

    public void ifLongLessThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				   Label dest)
	throws CodeGenerationException
    {
	comparison(77, 61, loc1, loc2, dest, 58);
    }

    public void ifLongGreaterThanOrEqualJump(cysaren.compiler.Location loc1,
					     cysaren.compiler.Location loc2,
					     Label dest)
	throws CodeGenerationException
    {
	comparison(77, 57, loc1, loc2, dest, 62);
    }

    public void ifLongGreaterThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				      Label dest)
	throws CodeGenerationException
    {
	comparison(109, 57, loc1, loc2, dest, 63);
    }

    public void ifLongLessThanOrEqualJump(cysaren.compiler.Location loc1,
					  cysaren.compiler.Location loc2,
					  Label dest)
	throws CodeGenerationException
    {
	comparison(109, 61, loc1, loc2, dest, 59);
    }

    public void ifFloatEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				 Label dest)
	throws CodeGenerationException
    {

	doubleComparison(0x5a5, 0x35, loc1, loc2, dest);	// CMPTEQ & FBNE
    }

    public void unlessFloatEqualJump(cysaren.compiler.Location loc1,
				     cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	// Both tests jump to the same dest: the first on an unordered result, the second when CMPTEQ
	// yields zero, so dest is reached when the operands are unordered or unequal.
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);	// CMPTUN & FBNE
	doubleComparison(0x5a5, 0x31, loc1, loc2, dest);	// CMPTEQ & FBEQ
    }

    public void ifFloatLessThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				    Label dest)
	throws CodeGenerationException
    {
	// Compare code 0x5a6 with FBNE; an unordered result does not jump, since no unordered test
	// precedes it.
	doubleComparison(0x5a6, 0x35, loc1, loc2, dest);
    }

    public void unlessFloatLessThanJump(cysaren.compiler.Location loc1,
					cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	// Jumps when unordered or when the 0x5a6 compare yields zero.
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	doubleComparison(0x5a6, 0x31, loc1, loc2, dest);
    }

    public void ifFloatLessThanOrEqualJump(cysaren.compiler.Location loc1,
					   cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	// Compare code 0x5a7 with FBNE, again with no unordered pre-test.
	doubleComparison(0x5a7, 0x35, loc1, loc2, dest);
    }

    public void unlessFloatLessThanOrEqualJump(cysaren.compiler.Location loc1,
					       cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	// Jumps when unordered or when the 0x5a7 compare yields zero.
	doubleComparison(0x5a7, 0x31, loc1, loc2, dest);
    }

    public void ifFloatGreaterThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				       Label dest)
	throws CodeGenerationException
    {
	// The local label lets unordered operands skip the second test and fall through.
	CodeLabel jumparound = cs.allocateLabel("jumparound", true);

	// unordered operands never jump
	doubleComparison(0x5a4, 0x35, loc1, loc2, jumparound);
	// 0x5a7 is the compare ifFloatLessThanOrEqualJump uses; with unordered already excluded, dest
	// is reached exactly when that compare yields zero.
	doubleComparison(0x5a7, 0x31, loc1, loc2, dest);
	// and proceed from there
	cs.affixHere(jumparound);
    }

    public void unlessFloatGreaterThanJump(cysaren.compiler.Location loc1,
					   cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	// Both tests reach dest: unordered operands, or a nonzero 0x5a7 compare.
	doubleComparison(0x5a7, 0x35, loc1, loc2, dest);
    }

    public void ifFloatGreaterThanOrEqualJump(cysaren.compiler.Location loc1,
				     cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	CodeLabel jumparound = cs.allocateLabel("jumparound", true);

	// see ifFloatGreaterThanJump
	doubleComparison(0x5a4, 0x35, loc1, loc2, jumparound);
	// With unordered excluded, dest is reached when the 0x5a6 compare yields zero.
	doubleComparison(0x5a6, 0x31, loc1, loc2, dest);

	cs.affixHere(jumparound);
    }

    public void unlessFloatGreaterThanOrEqualJump(cysaren.compiler.Location loc1,
					  cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	// Both tests reach dest: unordered operands, or a nonzero 0x5a6 compare.
	doubleComparison(0x5a6, 0x35, loc1, loc2, dest);
    }

    public void ifDoubleEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				 Label dest)
	throws CodeGenerationException
    {
	// The double forms emit exactly the same code as the float forms.
	doubleComparison(0x5a5, 0x35, loc1, loc2, dest);
    }

    public void unlessDoubleEqualJump(cysaren.compiler.Location loc1,
				     cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	doubleComparison(0x5a5, 0x31, loc1, loc2, dest);
    }

    public void ifDoubleLessThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				    Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a6, 0x35, loc1, loc2, dest);
    }

    public void unlessDoubleLessThanJump(cysaren.compiler.Location loc1,
					cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	doubleComparison(0x5a6, 0x31, loc1, loc2, dest);
    }

    public void ifDoubleLessThanOrEqualJump(cysaren.compiler.Location loc1,
					   cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a7, 0x35, loc1, loc2, dest);
    }

    public void unlessDoubleLessThanOrEqualJump(cysaren.compiler.Location loc1,
					       cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	doubleComparison(0x5a7, 0x31, loc1, loc2, dest);
    }

    public void ifDoubleGreaterThanJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				       Label dest)
	throws CodeGenerationException
    {
	CodeLabel jumparound = cs.allocateLabel("jumparound", true);

	// unordered operands never jump
	doubleComparison(0x5a4, 0x35, loc1, loc2, jumparound);
	doubleComparison(0x5a7, 0x31, loc1, loc2, dest);
	// and proceed from there
	cs.affixHere(jumparound);
    }

    public void unlessDoubleGreaterThanJump(cysaren.compiler.Location loc1,
					   cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	doubleComparison(0x5a7, 0x35, loc1, loc2, dest);
    }

    public void ifDoubleGreaterThanOrEqualJump(cysaren.compiler.Location loc1,
				     cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	CodeLabel jumparound = cs.allocateLabel("jumparound", true);

	// see ifFloatGreaterThanJump
	doubleComparison(0x5a4, 0x35, loc1, loc2, jumparound);
	doubleComparison(0x5a6, 0x31, loc1, loc2, dest);

	cs.affixHere(jumparound);
    }

    public void unlessDoubleGreaterThanOrEqualJump(cysaren.compiler.Location loc1,
					  cysaren.compiler.Location loc2, Label dest)
	throws CodeGenerationException
    {
	doubleComparison(0x5a4, 0x35, loc1, loc2, dest);
	doubleComparison(0x5a6, 0x35, loc1, loc2, dest);
    }

    public void ifRefEqualNullJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	if (loc instanceof cysaren.machinecode.Register) {
	    // Null is the zero value, so the equal-to-zero branch 57, the code ifIntEqualZeroJump
	    // uses, is applied to the handle.
	    cs.gen_branch(57, (cysaren.machinecode.Register) loc, (CodeLabel) dest);
	} else {
	    // A reference in memory is loaded into v0, which is clobbered.
	    movLocation(v0, loc);
	    cs.gen_branch(57, v0, (CodeLabel) dest);
	}
    }

    public void ifRefNotEqualNullJump(cysaren.compiler.Location loc, Label dest)
	throws CodeGenerationException
    {
	if (loc instanceof cysaren.machinecode.Register) {
	    // Branch 61 jumps when the reference is nonzero.
	    cs.gen_branch(61, (cysaren.machinecode.Register) loc, (CodeLabel) dest);
	} else {
	    movLocation(v0, loc);
	    cs.gen_branch(61, v0, (CodeLabel) dest);
	}
    }

    public void ifRefEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
			       Label dest)
	throws CodeGenerationException
    {
	// References are compared as integers with the same codes as ifIntEqualJump.
	comparison(45, 61, loc1, loc2, dest, 57);
    }

    public void ifRefNotEqualJump(cysaren.compiler.Location loc1, cysaren.compiler.Location loc2,
				  Label dest)
	throws CodeGenerationException
    {
	comparison(45, 57, loc1, loc2, dest, 61);
    }

    /**
     * Check to see if object belongs to specified class.
     */
    public void ifInstanceOfJump(cysaren.compiler.Location loc, ReferenceType type,
			  ConstantPoolReference reference, Label dest)
	throws CodeGenerationException
    {
	// An interface or a non-Metaclass type goes to the INSTANCE call; a plain class is tested
	// inline by walking the superclass chain.
	cysaren.metajava.Metaclass definer = reference.getOwner();
	int index = reference.getIndex();
	String className = definer.getName();

	if (!(type instanceof cysaren.metajava.Metaclass)
	    || ((cysaren.metajava.Metaclass) type).isInterface()) {
	    // Can't do it inline. Call the runtime instance-of check.

	    resolveConstantPoolEntry(maybeMetaobject(type), reference, a1, false);
	    // Resolution comes first because it may overwrite a0 and a1. INSTANCE then receives the
	    // object in a0, the class in a1 and the cstackEE value in a2, and a nonzero v0 branches to
	    // dest.
	    cs.gen_mov(a2, frame.cstackEE);
	    movLocation(a0, loc);

	    cs.gen_call(INSTANCE);
	    cs.gen_branch(61, v0, (CodeLabel) dest);
	} else {
	    // We can generate code to do it inline.

	    CodeLabel instanceLoop = cs.allocateLabel("instanceof", true);
	    CodeLabel jumparound = cs.allocateLabel("jumparound", true);

	    // The class is resolved into t0, where the loop below compares against it.
	    resolveConstantPoolEntry((cysaren.metajava.Metaclass) type, reference, t0, false);
	    // The header quadword at offset 8 of the handle goes in ACC; a handle held in memory is
	    // loaded first.
	    if (loc instanceof cysaren.machinecode.Register)
		cs.gen_mov(ACC, new RegisterOffset(8,
		    (cysaren.machinecode.Register) loc, 2));
	    else {
		cs.gen_mov(ACC, (RegisterOffset) loc);
		cs.gen_mov(ACC, new RegisterOffset(8, ACC,
		    2));
	    }

	    // INTL with function 0, the andInt operation, masks the header with FLAG_MASK into t1; any
	    // nonzero flag bit sends control to jumparound.
	    cs.operate(AlphaCodeStream.INTL, ACC, FLAG_MASK, 0, t1);
	    cs.gen_branch(61, t1, jumparound); // Not an object? Then it can't
						// be an instance
	    cs.gen_mov(ACC, ACC.unhandRef);
	    // Each pass compares the current class with t0, then follows unhandRef and the quadword at
	    // offset 32 to the next; a zero link ends the walk. Example: testing a B whose superclass
	    // is A against A fails on B, follows the link to A, and jumps on the second pass.
	    cs.affixHere(instanceLoop);
	    // Compare code 45 writes its result into t1, which the masked header no longer needs.
	    cs.gen_cmp(45, t1, ACC, t0);
	    cs.gen_branch(61, t1, (CodeLabel) dest);
	    cs.gen_mov(ACC, ACC.unhandRef);
	    cs.gen_mov(ACC, new RegisterOffset(32, ACC, 2)); // Get
							     // the
							     // superclass
	    cs.gen_branch(61, ACC, instanceLoop); // Null terminates the loop

	    cs.affixHere(jumparound);
	}
    }

    public void ifInstanceOfDynamicJump(cysaren.compiler.Location object, cysaren.compiler.Location clazz,
        Label dest) throws CodeGenerationException
    {
	// The class comes from a location at run time, so the INSTANCE call is always used, with the
	// same register roles as in ifInstanceOfJump.
	movLocation(a2, frame.cstackEE);
	movLocation(a1, clazz);
	movLocation(a0, object);
	cs.gen_call(INSTANCE);
	cs.gen_branch(61, v0, (CodeLabel) dest);
    }

    public void ifNotInstanceOfDynamicJump(cysaren.compiler.Location object,
				 cysaren.compiler.Location clazz, Label dest)
	throws CodeGenerationException
    {
	movLocation(a2, frame.cstackEE);
	movLocation(a1, clazz);
	movLocation(a0, object);
	cs.gen_call(INSTANCE);
	// Same call as ifInstanceOfDynamicJump, but branch 57 jumps when v0 is zero.
	cs.gen_branch(57, v0, (CodeLabel) dest);
    }

    /**
     * Check to see if object does not belong to specified class.
     */
    public void ifNotInstanceOfJump(cysaren.compiler.Location loc, ReferenceType type,
			     ConstantPoolReference reference, Label dest)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass definer = reference.getOwner();
	int index = reference.getIndex();
	String className = definer.getName();

	if (!(type instanceof cysaren.metajava.Metaclass)
	    || ((cysaren.metajava.Metaclass) type).isInterface()) {
	    // Same dispatch as ifInstanceOfJump, with the final branch on v0 reversed to 57.
	    resolveConstantPoolEntry(maybeMetaobject(type), reference, a1, false);
	    cs.gen_mov(a2, frame.cstackEE);
	    movLocation(a0, loc);

	    cs.gen_call(INSTANCE);
	    cs.gen_branch(57, v0, (CodeLabel) dest);
	} else {
	    CodeLabel instanceLoop = cs.allocateLabel("instanceof", true);
	    CodeLabel jumparound = cs.allocateLabel("jumparound", true);

	    resolveConstantPoolEntry((cysaren.metajava.Metaclass) type, reference, t0, false);

	    if (loc instanceof cysaren.machinecode.Register)
		cs.gen_mov(ACC, new RegisterOffset(8,
		    (cysaren.machinecode.Register) loc, 2));
	    else {
		cs.gen_mov(ACC, (RegisterOffset) loc);
		cs.gen_mov(ACC, new RegisterOffset(8, ACC,
		    2));
	    }

	    cs.operate(AlphaCodeStream.INTL, ACC, FLAG_MASK, 0, t1);
	    // Here nonzero flag bits jump to dest, since a value that is not an object is not an
	    // instance.
	    cs.gen_branch(61, t1, (CodeLabel) dest); // Not an object? Then it
						     // can't be an instance
	    cs.gen_mov(ACC, ACC.unhandRef);
	    cs.affixHere(instanceLoop);
	    cs.gen_cmp(45, t1, ACC, t0);
	    // A match leaves the test by jumping to jumparound, skipping dest.
	    cs.gen_branch(61, t1, jumparound);

	    cs.gen_mov(ACC, ACC.unhandRef);
	    cs.gen_mov(ACC, new RegisterOffset(32, ACC, 2)); // Get
							     // the
							     // superclass
	    cs.gen_branch(57, ACC, (CodeLabel) dest); // Null terminates the loop

	    // Unlike ifInstanceOfJump, the zero-link test exits to dest, so this unconditional BR
	    // closes the loop. Example: a chain B to A to a zero link, tested against C, jumps to dest
	    // after two passes.
	    cs.gen_branch(AlphaCodeStream.BR, zero, instanceLoop);

	    cs.affixHere(jumparound);
	}
    }

    /****************************************************************
     * 
     * 
     * Field access functions
     * 
     **/

    public void putStatic(cysaren.metajava.Field field, ConstantPoolReference reference,
			  cysaren.compiler.Location src) throws CodeGenerationException
    {
	cysaren.metajava.Metaclass clazz = reference.getOwner();
	int index = reference.getIndex();
	String className = clazz.getName();
	RegisterOffset dataDest = null;

	// The resolved entry left in ACC is the address of the static field's storage, used at offset
	// 0.
	resolveConstantPoolEntry(field, reference, ACC, false);

	try {
	    cysaren.metajava.JavaType type = field.getType();

	    // Size 2 for references, longs and doubles and 1 otherwise, the same size codes arrayLoad
	    // uses with 4-byte and 8-byte strides.
	    int itemSize = (type.isReference() || type.isLongType()
		|| type.isDoubleType() ? 2 : 1);

	    dataDest = new RegisterOffset(0, ACC, itemSize);
	} catch (cysaren.metajava.MetaclassLoaderException x) {
	    // A failed type lookup becomes a CodeGenerationException naming putStatic.
	    throw new CodeGenerationException("putStatic: couldn't get field type");
	}

	// A memory source or nonzero constant goes through t0; a zero constant is stored from the zero
	// register.
	if (src instanceof AlphaFPRegister)
	    cs.gen_mov(dataDest, (AlphaFPRegister) src);
	else if (src instanceof cysaren.machinecode.Register)
	    cs.gen_mov(dataDest, (cysaren.machinecode.Register) src);
	else if (src instanceof RegisterOffset) {
	    cs.gen_mov(t0, (RegisterOffset) src);
	    cs.gen_mov(dataDest, t0);
	} else {
	    int constant = ((Immediate) src).getValue();

	    if (constant == 0)
		cs.gen_mov(dataDest, zero);
	    else {
		cs.gen_mov(t0, constant);
		cs.gen_mov(dataDest, t0);
	    }
	}
    }

    public void getStatic(cysaren.compiler.Location dst, cysaren.metajava.Field field, ConstantPoolReference ref)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass clazz = ref.getOwner();
	int poolIndex = ref.getIndex();
	String className = clazz.getName();
	RegisterOffset dataSource = null;

	// Same resolution and size choice as putStatic, with ACC as the storage address.
	resolveConstantPoolEntry(field, ref, ACC, false);

	try {
	    cysaren.metajava.JavaType type = field.getType();

	    int itemSize = (type.isReference() || type.isLongType()
		|| type.isDoubleType() ? 2 : 1);

	    dataSource = new RegisterOffset(0, ACC, itemSize);
	} catch (cysaren.metajava.MetaclassLoaderException x) {
	    throw new CodeGenerationException("getStatic: couldn't get field type");
	}

	if (dst instanceof AlphaFPRegister)
	    cs.gen_mov((AlphaFPRegister) dst, dataSource);
	else if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, dataSource);
	else {
	    // A stack-slot destination receives the value through t0.
	    cs.gen_mov(t0, dataSource);
	    cs.gen_mov((RegisterOffset) dst, t0);
	}
    }

    /**
     * Copy a location into a Register, if it isn't already.
     */
    final cysaren.machinecode.Register locationInRegister(cysaren.compiler.Location value,
					       cysaren.machinecode.Register scratch)
	throws CodeGenerationException
    {
	// A register Location is returned as is, so writing to the returned register changes the
	// caller's value.
	if (value instanceof cysaren.machinecode.Register)
	    return (Register) value;
	else if (value instanceof RegisterOffset) {
	    // A stack slot is loaded into scratch, which the caller supplies and which is clobbered.
	    cs.gen_mov(scratch, (RegisterOffset) value);
	    return scratch;
	} else if (value instanceof Immediate) {
	    int valueConst = ((cysaren.machinecode.Immediate) value).getValue();

	    // A zero constant returns the zero register with no code emitted.
	    if (valueConst == 0)
		return zero;

	    cs.gen_mov(scratch, ((cysaren.machinecode.Immediate) value).getValue());
	    return scratch;
	} else
	    throw new InternalCompilerError(value + " is not a Register or RegisterOffset");
    }

    /**
       Load a pointer from a locations specified by a handle.
       @param dst - final destination of dereference
       @param refVal - data containing location to dereference.
    */
    public void dereferenceHandle(cysaren.compiler.Location dst, cysaren.compiler.Location refVal)
	throws CodeGenerationException
    {
	// ACC holds the handle when refVal is not already in a register.
	cysaren.machinecode.Register handle = locationInRegister(refVal, ACC);
	// unhandRef is the RegisterOffset through which the handle register reaches the pointer it
	// holds.
	RegisterOffset pointFromHandle = handle.unhandRef;

	if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, pointFromHandle);
	else {
	    // ACC is read as the base of the load before it is overwritten by the loaded pointer.
	    cs.gen_mov(ACC, pointFromHandle);
	    cs.gen_mov((RegisterOffset) dst, ACC);
	}
    }

    public void putField(cysaren.compiler.Location object, cysaren.metajava.Field field,
			 ConstantPoolReference reference, cysaren.compiler.Location value)
	throws CodeGenerationException
    {
	// ACC holds the object when it is not already in a register; value then goes through t0, so
	// the pointer in ACC survives.
	Register pointer = locationInRegister(object, ACC);

	int itemSize;

	try {
	    cysaren.metajava.JavaType type = field.getType();

	    itemSize = ((type.isReference()) || (type.isLongType()) || (type.isDoubleType()) ? 2
		: 1);
	} catch (cysaren.metajava.MetaclassLoaderException x) {
	    throw new CodeGenerationException("putField: couldn't get field type");
	}

	// getFieldOffset gives the field's byte offset, applied directly to the object register.
	RegisterOffset itemAddress = new RegisterOffset(getFieldOffset(field),
	    pointer, itemSize);

	if (value instanceof AlphaFPRegister)
	    cs.gen_mov(itemAddress, (AlphaFPRegister) value);
	else if (value instanceof cysaren.machinecode.Register)
	    cs.gen_mov(itemAddress, (cysaren.machinecode.Register) value);
	else if (value instanceof Immediate) {
	    int constant = ((cysaren.machinecode.Immediate) value).getValue();

	    if (constant == 0)
		cs.gen_mov(itemAddress, zero);
	    else {
		cs.gen_mov(t0, constant);
		cs.gen_mov(itemAddress, t0);
	    }
	} else {
	    cs.gen_mov(t0, (RegisterOffset) value);
	    cs.gen_mov(itemAddress, t0);
	}
    }

    public void getField(cysaren.compiler.Location dst, cysaren.metajava.Field field,
		 ConstantPoolReference reference, cysaren.compiler.Location object)
	throws CodeGenerationException
    {
	// Same pointer handling as putField, with ACC as the fallback register.
	Register pointer = locationInRegister(object, ACC);

	int itemSize;

	try {
	    cysaren.metajava.JavaType type = field.getType();

	    itemSize = ((type.isReference()) || (type.isLongType()) || (type.isDoubleType()) ? 2
		: 1);
	} catch (cysaren.metajava.MetaclassLoaderException x) {
	    throw new CodeGenerationException("getField: couldn't get field type");
	}

	RegisterOffset itemAddress = new RegisterOffset(getFieldOffset(field),
	    pointer, itemSize);

	if (dst instanceof AlphaFPRegister)
	    cs.gen_mov((AlphaFPRegister) dst, itemAddress);
	else if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, itemAddress);
	else {
	    // ACC serves first as the object base and then as the carrier for a stack-slot
	    // destination.
	    cs.gen_mov(ACC, itemAddress);
	    cs.gen_mov((RegisterOffset) dst, ACC);
	}
    }

    /****************************************************************
     * 
     * 
     * Array access functions
     * 
     **/

    public void arrayLength(cysaren.compiler.Location dst, cysaren.compiler.Location array)
	throws CodeGenerationException
    {
	// workReg is dst when dst is a register, otherwise ACC.
	Register workReg = ACC;

	if (dst instanceof cysaren.machinecode.Register)
	    workReg = (cysaren.machinecode.Register) dst;
	// The length comes from the 4-byte header word at offset 8 of the array handle.
	if (array instanceof cysaren.machinecode.Register)
	    cs.gen_mov(workReg, new RegisterOffset(8,
		(cysaren.machinecode.Register) array, 1));
	else {
	    cs.gen_mov(workReg, (RegisterOffset) array);
	    cs.gen_mov(workReg, new RegisterOffset(8, workReg, 1));
	}

	cs.gen_srl(workReg, workReg, METHOD_FLAG_BITS);	/* begins at bit 5 */

	// A stack-slot destination receives the shifted value from ACC.
	if (dst != workReg)
	    cs.gen_mov((RegisterOffset) dst, workReg);
    }

    public void getArrayElementClass(cysaren.compiler.Location dst, cysaren.compiler.Location array)
	throws CodeGenerationException
    {
	Register handle = locationInRegister(array, ACC);

	// t0 gets the 4-byte header word at offset 8 and t1 the array's data pointer through
	// unhandRef.
	cs.gen_mov(t0, new RegisterOffset(8, handle, 1));
	cs.gen_mov(t1, handle.unhandRef);

	// Example: a header word of 0x140 becomes 0x50 after the shift, so the class is read from the
	// quadword 80 bytes past the data pointer.
	cs.gen_srl(t0, t0, 2);
	cs.gen_addLong(v0, t0, t1);

	if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, new RegisterOffset(0, v0, 2));
	else {
	    cs.gen_mov(v0, new RegisterOffset(0, v0, 2));
	    cs.gen_mov((RegisterOffset) dst, v0);
	}
    }

    public void arrayLoad(cysaren.compiler.Location dst, cysaren.compiler.Location array,
		  cysaren.metajava.JavaType type, cysaren.compiler.Location index)
	throws CodeGenerationException
    {
	boolean literalIndex = index instanceof Immediate;
	int indexConst = 0;
	Register indexReg = t0;
	// v0 holds the array when it is not a register; the array value is consumed before v0 is
	// reused for addresses.
	Register pointer = locationInRegister(array, v0);

	if (literalIndex) {
	    indexConst = ((cysaren.machinecode.Immediate) index).getValue();
	    // A constant index that fitsImm16 rejects is loaded into t0 and handled as a register
	    // index.
	    if (!CodeStream.fitsImm16(indexConst)) {	// oops
		cs.gen_mov(indexReg, indexConst);
		literalIndex = false;
	    }
	} else if (index instanceof cysaren.machinecode.Register)
	    indexReg = (cysaren.machinecode.Register) index;
	else
	    cs.gen_mov(indexReg, (RegisterOffset) index);

	// Elements smaller than 32 bits are loaded through unaligned
	// quadword loads and extracted.

	if (type.isShortType() || type.isCharType()) {
	    RegisterOffset dataAddr;
	    Register d = v0;

	    if (dst instanceof Register)
		d = (Register) dst;

	    // Example: index 5 gives byte offset 10 and lane 10 & 7 = 2; the unaligned quadword is
	    // read at pointer + 10.
	    indexConst *= 2;

	    int extractIndex = indexConst & 0x07;

	    if (literalIndex) {
		dataAddr = new RegisterOffset(indexConst, pointer, 2);
		cs.gen_movUnaligned(d, dataAddr);
		cs.gen_extractWord(d, extractIndex, d);
	    } else {
		// Register index: t3 = index times 2 and v0 = pointer + t3; t3 also selects the lane for
		// extraction.
		dataAddr = new RegisterOffset(0, v0, 2);
		cs.gen_sll(t3, indexReg, 1);	/* times 2 */
		cs.gen_addLong(v0, pointer, t3);
		cs.gen_movUnaligned(d, dataAddr);
		cs.gen_extractWord(d, t3, d);
	    }

	    // sign-extend shorts

	    if (type.isShortType()) {
		// Shorts are sign-extended by a 48-bit shift pair; chars keep the extracted value as is.
		cs.gen_sll(d, d, 48);
		cs.gen_sra(d, d, 48);
	    }

	    // For a stack-slot destination d is v0, which is stored.
	    if (dst != d)
		cs.gen_mov((RegisterOffset) dst, v0);
	} else if (type.isByteType() || type.isBooleanType()) {
	    RegisterOffset dataAddr;
	    Register d = v0;
	    Register savIndex = indexReg;

	    if (dst instanceof cysaren.machinecode.Register)
		d = (cysaren.machinecode.Register) dst;
	    // gen_movUnaligned writes d before gen_extractByte reads the index, so an index living in
	    // dst must be copied to t1 first.
	    if ((dst == indexReg) && !literalIndex) {
	        savIndex = t1;
		cs.gen_mov(savIndex, indexReg);	// avoid smashing index
	    }
	    if (literalIndex) {
		dataAddr = new RegisterOffset(indexConst, pointer, 2);
		cs.gen_movUnaligned(d, dataAddr);
	    } else {
		dataAddr = new RegisterOffset(0, v0, 2);
		cs.gen_addLong(v0, pointer, indexReg);
		cs.gen_movUnaligned(d, dataAddr);
	    }

	    // Example: index 13 reads at pointer + 13 and extracts lane 5.
	    indexConst &= 0x7;	/* mod 8 */

	    // Must pull out actual value...

	    if (literalIndex)
		cs.gen_extractByte(d, indexConst, d);
	    else
		cs.gen_extractByte(d, savIndex, d);

	    // Must extend to word value

	    if (type.isByteType()) {
		// Bytes are sign-extended by a 56-bit shift pair; booleans keep the extracted value.
		cs.gen_sll(d, d, 56);
		cs.gen_sra(d, d, 56);
	    }

	    if (dst != d)
		cs.gen_mov((RegisterOffset) dst, v0);
	} else {
	    // Size 1 for int and float, 2 for long, double and references; a constant index is scaled
	    // by size + 1 bits, e.g. index 3 gives 12 bytes for an int and 24 for a long.
	    int size = (type.isFloatType() || type.isIntType() ? 1 : 2);
	    RegisterOffset dataAddr;

	    if (literalIndex)
		dataAddr = new RegisterOffset(indexConst << (size + 1),
		    pointer, size);
	    else {
		dataAddr = new RegisterOffset(0, v0, size);
		if (size == 1)	// int index
		    cs.operate(AlphaCodeStream.INTA, indexReg, pointer, 0x22, v0);	// scaledadd.long ptr
									// + (index<<2)
		else		// long index!
		    cs.operate(AlphaCodeStream.INTA, indexReg, pointer, 0x32, v0); // scaledadd.long
								  // ptr +
								  // (index<<3)
	    }

	    // An FP destination loads directly; a stack slot goes through v0.
	    if (dst instanceof cysaren.machinecode.alpha.AlphaFPRegister)
		cs.gen_mov((AlphaFPRegister) dst, dataAddr);
	    else if (dst instanceof cysaren.machinecode.Register)
		cs.gen_mov((cysaren.machinecode.Register) dst, dataAddr);
	    else {
		cs.gen_mov(v0, dataAddr);
		cs.gen_mov((RegisterOffset) dst, v0);
	    }
	}
    }

    public void arrayStore(cysaren.compiler.Location array, cysaren.metajava.JavaType type,
		   cysaren.compiler.Location index, cysaren.compiler.Location value)
	throws CodeGenerationException
    {
	boolean literalIndex = index instanceof cysaren.machinecode.Immediate;
	int indexConst = 0;
	Register indexReg = t0;
	// v0 holds the array when it is not a register and is reused for the element address.
	Register pointer = locationInRegister(array, v0);

	if (literalIndex) {
	    indexConst = ((cysaren.machinecode.Immediate) index).getValue();
	    // Same fallback as arrayLoad for a constant index that fitsImm16 rejects.
	    if (!CodeStream.fitsImm16(indexConst)) {	/* oops */
		cs.gen_mov(indexReg, indexConst);
		literalIndex = false;
	    }

	} else if (index instanceof cysaren.machinecode.Register)
	    indexReg = (cysaren.machinecode.Register) index;
	else		/* (index instanceof RegisterOffset) */
	    cs.gen_mov(indexReg, (RegisterOffset) index);

	/*
	 * sub word storage. Use masks and twiddling
	 */
	if (type.isShortType() || type.isCharType()) {
	    // The datum is placed in a register, with t1 as scratch; a zero constant becomes the zero
	    // register.
	    Register datum = locationInRegister(value, t1);
	    RegisterOffset dataAddr;

	    // Example: index 6 gives byte offset 12 and lane 12 & 7 = 4.
	    indexConst *= 2;

	    int extractIndex = indexConst & 0x07;

	    if (literalIndex)
		dataAddr = new RegisterOffset(indexConst, pointer, 2);
	    else {
		dataAddr = new RegisterOffset(0, v0, 2);
		cs.gen_sll(t3, indexReg, 1);	/* times 2 */
		cs.gen_addLong(v0, pointer, t3);
	    }

	    // A store smaller than a quadword rewrites the whole containing quadword. The quadword is
	    // loaded into t2, the lane is cleared, the inserted datum is merged with the operation
	    // orInt uses (INTL with 0x20), and the result is stored back. t0, t1, t2, t3 and v0 are
	    // scratch here.
	    cs.gen_movUnaligned(t2, dataAddr);

	    if (literalIndex)
		cs.gen_maskWord(t2, extractIndex, t2);
	    else
		cs.gen_maskWord(t2, t3, t2);

	    // With a zero datum the cleared lane is the new value, so insert and merge are skipped.
	    if (datum == zero)	// optimization for storing 0x0
		cs.gen_movUnaligned(dataAddr, t2);
	    else {
		if (literalIndex)
		    cs.gen_insertWord(t0, extractIndex, datum);
		else
		    cs.gen_insertWord(t0, t3, datum);

		cs.operate(AlphaCodeStream.INTL, t0, t2, 0x20, t0);

		cs.gen_movUnaligned(dataAddr, t0);
	    }
	} else {
	    /* sub-byte storage */
	    if (type.isByteType() || type.isBooleanType()) {
		// Same datum handling as the 16-bit path, with t1 as scratch.
		Register datum = locationInRegister(value, t1);
		RegisterOffset dataAddr;

		// Example: index 9 reads the quadword at pointer + 9 and uses lane 1.
		int maskedIndex = indexConst & 0x7;	/* mod 8 */

		if (literalIndex)
		    dataAddr = new RegisterOffset(indexConst, pointer, 2);
		else {
		    dataAddr = new RegisterOffset(0, v0, 2);
		    // With a register index v0 holds pointer + index, and that address itself is the lane
		    // operand for masking and insertion.
		    cs.gen_addLong(v0, pointer, indexReg);
		}

		cs.gen_movUnaligned(t2, dataAddr);

		if (literalIndex)
		    cs.gen_maskByte(t2, maskedIndex, t2);
		else
		    cs.gen_maskByte(t2, v0, t2);

		// Should cover the case of storing boolean-false and byte 0x00

		if (datum == zero)
		    cs.gen_movUnaligned(dataAddr, t2);
		else {
		    // At lane 0 the datum already sits in the low byte, so gen_insertByte is skipped. The
		    // datum is first passed through the operation with literal 0xfe into t1, leaving its
		    // own register as it was, and then or'ed in.
		    if (literalIndex && (maskedIndex == 0)) {
			// Can get away with it

			if (value instanceof Immediate) {
			    // A non-negative literal already sits in t1 from locationInRegister, so only a
			    // negative literal needs the operation.
			    int valueConst = ((Immediate) value).getValue();

			    if (valueConst < 0)	// must extend
				cs.operate(AlphaCodeStream.INTS, datum, 0xfe, 48, t1);
			} else
			    cs.operate(AlphaCodeStream.INTS, datum, 0xfe, 48, t1);

			// The prepared datum in t1 is merged with the cleared quadword in t2 into t0, using
			// the orInt operation.
			cs.operate(AlphaCodeStream.INTL, t1, t2, 0x20, t0);
		    } else {
			// must use full machinery

			if (literalIndex)
			    cs.gen_insertByte(t0, maskedIndex, datum);
			else
			    cs.gen_insertByte(t0, v0, datum);
			// Function 32 equals 0x20, the orInt code that merges the inserted byte into the
			// cleared quadword.
			cs.operate(AlphaCodeStream.INTL, t0, t2, 32, t0);
		    }

		    cs.gen_movUnaligned(dataAddr, t0);
		}
	    } else {
		/* full-word storage */
		int size = (type.isFloatType() || type.isIntType() ? 1 : 2);
		RegisterOffset dataAddr;

		// Same addressing as arrayLoad's full-word path.
		if (literalIndex)
		    dataAddr = new RegisterOffset(indexConst << (size + 1),
			pointer, size);
		else {
		    dataAddr = new RegisterOffset(0, v0, size);

		    if (size == 1)
			cs.operate(AlphaCodeStream.INTA, indexReg, pointer, 0x22, v0);
		    else
			cs.operate(AlphaCodeStream.INTA, indexReg, pointer, 0x32, v0); // scaledadd.long
								      // ptr +
								      // (index<<3)
		}

		// An FP value is stored directly; a memory or constant value goes through t0.
		if (value instanceof AlphaFPRegister)
		    cs.gen_mov(dataAddr, (AlphaFPRegister) value);
		else if (value instanceof cysaren.machinecode.Register)
		    cs.gen_mov(dataAddr, (cysaren.machinecode.Register) value);
		else {
		    movLocation(t0, value);
		    cs.gen_mov(dataAddr, t0);
		}
	    }
	}
    }

    /****************************************************************
     * 
     * 
     * Object and array construction functions
     * 
     **/

    private CodeLabel exceptionTarget(Label exceptionLabel)
    {
	// With no handler label the stream's exitThrown label is the target.
	if (exceptionLabel == null)
	    return cs.exitThrown;
	else
	    return (CodeLabel) exceptionLabel;
    }

    /*
     * Handle if (dest != null) behavior correctly.
     */
    public void newObject(cysaren.compiler.Location dest,
			  cysaren.metajava.Metaclass clazz,
			  ConstantPoolReference reference, Label successLabel,
			  Label exceptionLabel, boolean fallThroughOnSuccess)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass definer = reference.getOwner();
	int index = reference.getIndex();
	String className = definer.getName();

	// Resolve the class; if exception occurs, jump to handler
	resolveConstantPoolEntry(clazz, reference, a1, true);
	// Branch 57 on a1 jumps when the class resolved to zero, which allowNullResult permits, so a
	// failed resolution goes to the handler.
	cs.gen_branch(57, a1, exceptionTarget(exceptionLabel));

	// With an unused destination no allocation code is emitted; only the class resolution and its
	// test remain.
	if (!(dest instanceof cysaren.compiler.UnusedLocation)) {
	    // Allocate the object; if exception occurs, jump to handler
	    cs.gen_mov(a0, frame.cstackEE);
	    // NEWOBJECT takes the cstackEE value in a0 and the class in a1 and returns the object in
	    // ACC, with zero meaning failure.
	    cs.gen_call(NEWOBJECT);
	    // A zero object in ACC sends control to the handler.
	    cs.gen_branch(57, ACC, exceptionTarget(exceptionLabel));

	    if (dest instanceof cysaren.machinecode.Register)
		cs.gen_mov((cysaren.machinecode.Register) dest, ACC);
	    else
		cs.gen_mov((RegisterOffset) dest, ACC);
	}

	// Without fall-through, a BR on the zero register jumps to successLabel.
	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    public void newArray(cysaren.compiler.Location dest,
			 cysaren.metajava.ArrayType type,
			 ConstantPoolReference reference, cysaren.compiler.Location count,
			 Label successLabel, Label exceptionLabel,
			 boolean fallThroughOnSuccess)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass declclazz = null;
	int index = 0;
	Type elementType = type.getElementType();
	int atype;
	int itemSize;
	int itemShift = 0;
	boolean literalCount = count instanceof cysaren.machinecode.Immediate;
	int countVal = 0;

	// A null reference leaves index at 0, which later skips the trailing store.
	if (reference != null) {
	    declclazz = reference.getOwner();
	    index = reference.getIndex();
	}

	if (elementType instanceof cysaren.metajava.PrimitiveType) {
	    cysaren.metajava.PrimitiveType ptype = (cysaren.metajava.PrimitiveType) elementType;

	    // Primitive elements take their array tag and element size for the target machine from the
	    // PrimitiveType.
	    atype = ptype.getArrayTypeTag();
	    itemSize = ptype.getValueSize(frame.getTargetMachine());
	} else {
	    // Reference elements use array tag 2 and 8-byte handles.
	    atype = 2;
	    itemSize = 8;	// 64-bit handles
	}

	// itemShift is log2 of itemSize; example: size 4 gives shift 2. A size outside 1, 2, 4 and 8
	// leaves it at 0.
	switch (itemSize) {
	case 1:
	    itemShift = 0;
	    break;
	case 2:
	    itemShift = 1;
	    break;
	case 4:
	    itemShift = 2;
	    break;
	case 8:
	    itemShift = 3;
	    break;
	}

	// ARRAYALLOC takes atype in a0 and the count in a1 and returns the array in v0, with zero
	// meaning failure.
	movLocation(a1, count);

	// a0 is set after the count, so a count living in a0 is read before it is overwritten.
	cs.gen_mov(a0, atype);
	cs.gen_call(ARRAYALLOC);
	// A zero v0 sends control to the handler.
	cs.gen_branch(57, v0, exceptionTarget(exceptionLabel));

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, v0);
	else
	    cs.gen_mov((RegisterOffset) dest, v0);

	// Only when a pool index was given is the resolved entry stored after the elements.
	if (index != 0) {
	    // store the resolved entry just past the last element

	    resolveConstantPoolEntry(maybeMetaobject(type), reference, t0,
		false);
	    // ACC receives the new array handle from dest after the resolution has used the argument
	    // registers.
	    movLocation(ACC, dest);

	    if (literalCount) {
		countVal = ((Immediate) count).getValue();
		// Example: count 10 with 4-byte elements is 10 << 2 = 40 bytes.
		cs.gen_mov(a1, countVal << itemShift); // convert to bytes-size
	    } else if (count instanceof cysaren.machinecode.Register)
		cs.gen_sll(a1, (cysaren.machinecode.Register) count, itemShift);
	    else {
		movLocation(a1, count);
		cs.gen_sll(a1, a1, itemShift);
	    }

	    // t1 = data pointer + byte size, and the resolved entry in t0 is stored there; example: 10
	    // ints put it at data + 40.
	    cs.gen_mov(a0, ACC.unhandRef);
	    cs.gen_addLong(t1, a0, a1);
	    cs.gen_mov(new RegisterOffset(0, t1, 2), t0);
	}

	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    public void multiNewArray(cysaren.compiler.Location dest,
                      cysaren.metajava.ArrayType type, ConstantPoolReference reference,
                      cysaren.compiler.Location[] dims, Label successLabel,
                      Label exceptionLabel, boolean fallThroughOnSuccess)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass declclazz = reference.getOwner();
	int index = reference.getIndex();
	String className = declclazz.getName();

	// The resolved type is loaded into a1 first; the loop below uses only ACC, so a1 still holds
	// it at the MULTIARRAYALLOC call.
	resolveConstantPoolEntry(maybeMetaobject(type), reference, a1, false);

	// Each dimension goes into its slot of cs.multiTable in order; constants and memory values
	// pass through ACC.
	for (int i = 0; i < dims.length; i++) {
	    cysaren.compiler.Location dimsloc = dims[i];

	    if (dimsloc instanceof cysaren.machinecode.Immediate) {
		cs.gen_mov(ACC, ((Immediate) dimsloc).getValue());
		cs.gen_mov(cs.multiTable[i], ACC);
	    } else if (dimsloc instanceof cysaren.machinecode.Register)
		cs.gen_mov(cs.multiTable[i], (cysaren.machinecode.Register) dimsloc);
	    else {
		cs.gen_mov(ACC, (RegisterOffset) dimsloc);
		cs.gen_mov(cs.multiTable[i], ACC);
	    }
	}

	// a2 points at the first slot and a0 holds the count; example: dims {3, 4} gives a0 = 2.
	cs.gen_lea(a2, cs.multiTable[0]);
	cs.gen_mov(a0, dims.length);

	cs.gen_call(MULTIARRAYALLOC);
	// A zero ACC sends control to the handler.
	cs.gen_branch(57, ACC, exceptionTarget(exceptionLabel));

	if (dest instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dest, ACC);
	else
	    cs.gen_mov((RegisterOffset) dest, ACC);

	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    /****************************************************************
     * 
     * 
     * Method invocation functions
     * 
     **/

    public void invokeVirtual(cysaren.compiler.Location dst, cysaren.compiler.Location object,
			      cysaren.metajava.Method method, ConstantPoolReference reference,
			      cysaren.compiler.Location[] args, Label successLabel,
			      Label exceptionLabel, boolean fallThroughOnSuccess)
	throws CodeGenerationException
    {
	int methodOffset = method.getMethodTableIndex();
	String methodClassName = method.getDefiningClass().toString();
	// The defining class is matched by its toString text, so only methods declared on
	// java.lang.Object take the masked path.
	boolean isObject = (methodClassName.equals("java.lang.Object"));

	// The receiver must be in a0 before pushing, since pushJavaStackElements is given a0 as the
	// receiver register.
	movLocation(a0, object);

	JavaType returnType;
	JavaType[] paramTypes;
	boolean isFunc;

	try {
	    returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = (!returnType.isVoidType());
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException(
		"invokeVirtual: couldn't get method info");
	}

	// Arguments are pushed at jVarsBase + stackOffset, with t0 as scratch.
	cs.pushJavaStackElements(jVarsBase, t0, a0, args, paramTypes, stackOffset);
	// cstackEE goes in a3 for the called code.
	cs.gen_mov(a3, frame.cstackEE);

	// The header quadword at offset 8 of the receiver goes in ACC.
	cs.gen_mov(ACC, new RegisterOffset(8, a0, 2));
	if (isObject) {
	    // get the object table base for java.lang.Object
	    cs.gen_movObjectMethodTable(t1);
	    // there could be conflict with object-header bits
	    // '&'-out these bits
	    cs.operate(AlphaCodeStream.INTL, ACC, FLAG_MASK, 0, t0); // mask out these bits
	    cs.operate(AlphaCodeStream.INTL, t0, t1, 0x26, ACC); // and compute the table entry
						// offset
	}

	// The method is read at 8 + 8 times methodOffset from ACC; example: methodOffset 3 gives
	// offset 32.
	cs.gen_mov(a1, new RegisterOffset(8
	    + (8 * methodOffset), ACC, 2));

	// Cycle timing is reported and stopped before the call and started again after it, so time
	// spent in the callee is kept apart.
	cs.gen_reportCycleCounter();
	cs.gen_stopCycleCounter(cs.methodTimeLocation);
	// The entry point is the quadword at offset 128 of the method in a1.
	cs.gen_mov(pv, new RegisterOffset(128, a1, 2));

	// invoke the method....
	cs.gen_call(pv);

	cs.gen_startCycleCounter(0, null, cs.methodTimeLocation);
	cs.gen_startCycleCounter(4);

	// A zero v0 after the call sends control to the handler.
	cs.gen_branch(57, v0, exceptionTarget(exceptionLabel));

	// Void methods and unused destinations store nothing; FP results come from fp0 and others from
	// t0.
	if (isFunc && !(dst instanceof UnusedLocation)) {
	    if (returnType.isDoubleType() || returnType.isFloatType())
		if (dst instanceof AlphaFPRegister)
		    cs.gen_mov((AlphaFPRegister) dst, fp0);
		else
		    cs.gen_mov((RegisterOffset) dst, fp0);
	    else {
		if (dst instanceof cysaren.machinecode.Register)
		    cs.gen_mov((cysaren.machinecode.Register) dst, t0);
		else
		    cs.gen_mov((RegisterOffset) dst, t0);
	    }
	}

	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    public void invokeInterface(cysaren.compiler.Location dst,
		cysaren.compiler.Location object, cysaren.metajava.Method method,
		ConstantPoolReference reference, cysaren.compiler.Location[] args,
		Label successLabel, Label exceptionLabel,
		boolean fallThroughOnSuccess) throws CodeGenerationException
    {
	cysaren.metajava.Metaclass declclazz = reference.getOwner();
	JavaType returnType;
	JavaType[] paramTypes;
	boolean isFunc;

	try {
	    returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = (!returnType.isVoidType());
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException(
		"invokeInterface: couldn't get method info");
	}

	// The interface method is resolved into a1 before the object goes in a0, since resolution may
	// overwrite a0.
	resolveConstantPoolEntry(method, reference, a1, false);
	movLocation(a0, object);

	// Now $a0 should be an object handle; $a1 should
	// be a meta-method.

	// Marshall the parameters onto the eval stack

	cs.pushJavaStackElements(jVarsBase, t0, a0, args, paramTypes, stackOffset);
	cs.gen_mov(a3, frame.cstackEE);

	// Look up the implementing method

	cs.gen_loadSlotAddr(a2);
	// FINDINTERFACE looks up the implementing method, with a2 pointing at the slot from
	// gen_loadSlotAddr. Its result in v0 becomes a1.
	cs.gen_call(FINDINTERFACE);

	// Now retrieve the code entry by dereferencing the return value

	cs.gen_mov(a3, frame.cstackEE);
	cs.gen_mov(a1, v0);
	// a3 and a0 are set again after FINDINTERFACE, so the called method receives cstackEE and the
	// object whatever that call leaves in those registers.
	movLocation(a0, object);

	cs.gen_reportCycleCounter();
	cs.gen_stopCycleCounter(cs.methodTimeLocation);

	// Dispatch then matches invokeVirtual: the entry point at offset 128 of the method in a1.
	cs.gen_mov(pv, new RegisterOffset(128, a1, 2));
	cs.gen_call(pv);

	cs.gen_startCycleCounter(0, null, cs.methodTimeLocation);
	cs.gen_startCycleCounter(4);
	// Result handling and the handler test are the same as in invokeVirtual.
	cs.gen_branch(57, v0, exceptionTarget(exceptionLabel));

	if (isFunc && !(dst instanceof UnusedLocation)) {
	    if (returnType.isDoubleType() || returnType.isFloatType())
		if (dst instanceof AlphaFPRegister)
		    cs.gen_mov((AlphaFPRegister) dst, fp0);
		else
		    cs.gen_mov((RegisterOffset) dst, fp0);
	    else {
		if (dst instanceof cysaren.machinecode.Register)
		    cs.gen_mov((cysaren.machinecode.Register) dst, t0);
		else
		    cs.gen_mov((RegisterOffset) dst, t0);
	    }
	}

	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    /**
     * Call a method (always direct) with the specified signature.
     */
    public void invokeDirect(cysaren.compiler.Location dst, cysaren.compiler.Location object,
			     cysaren.metajava.Method method, ConstantPoolReference reference,
			     cysaren.compiler.Location[] args, Label successLabel,
			     Label exceptionLabel, boolean fallThroughOnSuccess)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass declclazz = reference.getOwner();
	int poolIndex = reference.getIndex();
	String className = declclazz.getName();

	// a0 is loaded after resolution, which may use a0 and a1.
	resolveConstantPoolEntry(method, reference, a1, false);	// is
								// always a
								// method
								// pointer
	movLocation(a0, object);

	JavaType returnType;
	JavaType[] paramTypes;
	boolean isFunc;

	try {
	    returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = (!returnType.isVoidType());
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException(
		"invokeDirect: couldn't get method info");
	}

	// Same argument push as the other invoke methods.
	cs.pushJavaStackElements(jVarsBase, t0, a0, args, paramTypes, stackOffset);
	cs.gen_mov(a3, frame.cstackEE);

	cs.gen_reportCycleCounter();
	cs.gen_stopCycleCounter(cs.methodTimeLocation);
	// The entry point is read from offset 128 of the resolved method in a1.
	cs.gen_mov(pv, new RegisterOffset(128, a1, 2));
	cs.gen_call(pv);
	cs.gen_startCycleCounter(0, null, cs.methodTimeLocation);
	cs.gen_startCycleCounter(4);

	cs.gen_branch(57, v0, exceptionTarget(exceptionLabel));

	if (isFunc && !(dst instanceof UnusedLocation)) {
	    if (returnType.isDoubleType() || returnType.isFloatType())
		if (dst instanceof AlphaFPRegister)
		    cs.gen_mov((AlphaFPRegister) dst, fp0);
		else
		    cs.gen_mov((RegisterOffset) dst, fp0);
	    else {
		if (dst instanceof cysaren.machinecode.Register)
		    cs.gen_mov((cysaren.machinecode.Register) dst, t0);
		else
		    cs.gen_mov((RegisterOffset) dst, t0);
	    }
	}

	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    /**
       Handles method invocation via invokestatic instruction
    */

    public void invokeStatic(cysaren.compiler.Location dst,
		     cysaren.metajava.Method method, ConstantPoolReference reference,
		     cysaren.compiler.Location[] args, Label successLabel,
		     Label exceptionLabel, boolean fallThroughOnSuccess)
	throws CodeGenerationException
    {
	cysaren.metajava.Metaclass declclazz = reference.getOwner();
	int poolIndex = reference.getIndex();
	String className = declclazz.getName();

	// The static method is resolved into a1; there is no receiver.
	resolveConstantPoolEntry(method, reference, a1, false);

	JavaType returnType;
	JavaType[] paramTypes;
	boolean isFunc;

	try {
	    returnType = method.getReturnType();
	    paramTypes = method.getParameterTypes();
	    isFunc = (!returnType.isVoidType());
	} catch (MetaclassLoaderException e) {
	    throw new CodeGenerationException(
		"invokeStatic: couldn't get method info");
	}

	// null is passed as the receiver register, so no receiver is pushed.
	cs.pushJavaStackElements(jVarsBase, t0, null, args, paramTypes, stackOffset);
	cs.gen_mov(a3, frame.cstackEE);
	// a0 takes the quadword at offset 0 of the resolved method, where the other invokes pass the
	// receiver.
	cs.gen_mov(a0, new RegisterOffset(0, a1, 2));

	// invoke the method....

	cs.gen_reportCycleCounter();
	cs.gen_stopCycleCounter(cs.methodTimeLocation);

	cs.gen_mov(pv, new RegisterOffset(128, a1, 2));
	cs.gen_call(pv);

	cs.gen_startCycleCounter(0, null, cs.methodTimeLocation);
	cs.gen_startCycleCounter(4);
	// A zero v0 sends control to the handler, as in the other invokes.
	cs.gen_branch(57, v0, exceptionTarget(exceptionLabel));

	if (isFunc && !(dst instanceof UnusedLocation)) {
	    if (returnType.isDoubleType() || returnType.isFloatType())
		if (dst instanceof AlphaFPRegister)
		    cs.gen_mov((AlphaFPRegister) dst, fp0);
		else
		    cs.gen_mov((RegisterOffset) dst, fp0);
	    else {
		if (dst instanceof cysaren.machinecode.Register)
		    cs.gen_mov((cysaren.machinecode.Register) dst, t0);
		else
		    cs.gen_mov((RegisterOffset) dst, t0);
	    }
	}

	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);
    }

    public void initializeClass(cysaren.metajava.Metaclass clazz, ConstantPoolReference reference,
				Label successLabel, Label exceptionLabel,
				boolean fallThroughOnSuccess)
    {
	// The resolution itself does the work; allowNullResult lets a failure appear as zero in v0.
	resolveConstantPoolEntry(clazz, reference, v0, true);

	// A zero v0 goes to the handler; otherwise control falls through or branches to successLabel.
	cs.gen_branch(57, v0, exceptionTarget(exceptionLabel));
	if (!fallThroughOnSuccess)
	    cs.gen_branch(AlphaCodeStream.BR, zero, (CodeLabel) successLabel);

    }

    /****************************************************************
     * 
     * 
     * Exception handling functions
     * 
     **/

    public void enterMonitor(cysaren.compiler.Location handle) throws CodeGenerationException
    {
	// a0 takes cstackEE and a1 the object handle; no result test follows the call.
	movLocation(a0, frame.cstackEE);
	movLocation(a1, handle);
	cs.gen_call(MONITORENTER);

    }

    public void exitMonitor(cysaren.compiler.Location handle) throws CodeGenerationException
    {
	// Same register roles as enterMonitor, with the MONITOREXIT routine.
	movLocation(a0, frame.cstackEE);
	movLocation(a1, handle);
	cs.gen_call(MONITOREXIT);
    }

    public void throwAndExit(cysaren.compiler.Location exception) throws CodeGenerationException
    {
	// The exception goes in a1 before gen_throw emits the throw sequence.
	movLocation(a1, exception);
	cs.gen_throw();
    }

    /**
       In conjunction with pendingExceptionCheck(), retreives
       and clears the pending exception.
    */

    public void getPendingException(cysaren.compiler.Location dst)
    {
	// Get the java_stack element index using as a zero-th stack element
	// (before a constructor parameter is pushed)

	cs.gen_mov(t0, frame.cstackEE);
	// ACC receives the frame pointer stored at EE_FRAME in cstackEE.
	cs.gen_mov(ACC, new RegisterOffset(AlphaCodeStream.EE_FRAME, t0, 2)); // Get jtop slot
	// t0 = jVarsBase + stackOffset, the same base the invoke methods push arguments at.
	cs.gen_lea(t0, new RegisterOffset(stackOffset, jVarsBase, 2));
	// That address is stored as the frame's JFRAME_OPTOP.
	cs.gen_mov(new RegisterOffset(AlphaCodeStream.JFRAME_OPTOP, ACC, 2), t0); // Set jtop slot

	cs.gen_mov(ACC, frame.cstackEE);
	// The 4-byte word at offset 24 of cstackEE is zeroed before the exception quadword at offset
	// 32 is read.
	cs.gen_mov(new RegisterOffset(24, ACC, 1),
	    zero);
	RegisterOffset pendingException = new RegisterOffset(32,
	    ACC, 2);

	// A stack-slot destination goes through ACC; an unused destination gets only the clearing.
	if (dst instanceof RegisterOffset) {
	    cs.gen_mov(ACC, pendingException);
	    cs.gen_mov((RegisterOffset) dst, ACC);
	} else if (dst instanceof cysaren.machinecode.Register)
	    cs.gen_mov((cysaren.machinecode.Register) dst, pendingException);
	else if (!(dst instanceof UnusedLocation))
	    throw new CodeGenerationException(
		"getPendingException: unknown dest for exception: " + dst);
    }

    /**
     * Generate code to load an exception of a known class.
     */

    public void loadKnownException(cysaren.compiler.Location dst,
				   cysaren.metajava.Metaclass exceptionType)
	throws CodeGenerationException
    {
	// The class is identified by its toString text, so a Metaclass whose toString is not the
	// dotted name falls to the error branch.
	String exceptionName = exceptionType.toString();
	int exceptionCode = 0;

	// Names are matched on toString, so the full dotted name is needed. The code 0 to 5 passed in
	// a1 to GETKNOWNXCEPT follows this order, and any other class is a compile-time error.
	if (exceptionName.equals("java.lang.ArithmeticException"))
	    exceptionCode = ARITHEXC;
	else if (exceptionName.equals("java.lang.ArrayIndexOutOfBoundsException"))
	    exceptionCode = ARRAYEXC;
	else if (exceptionName.equals("java.lang.ClassCastException"))
	    exceptionCode = CLASSCASTEXC;
	else if (exceptionName.equals("java.lang.NegativeArraySizeException"))
	    exceptionCode = NEGARRAYEXC;
	else if (exceptionName.equals("java.lang.NullPointerException"))
	    exceptionCode = NULLPOINTEXC;
	else if (exceptionName.equals("java.lang.ArrayStoreException"))
	    exceptionCode = ARRAYSTOREEXC;
	else
	    throw new CodeGenerationException("loadKnownException: "
		+ exceptionType + " isn't known by the compiler");

	// With shrinkWrapJavaFrame, INVOKEJAVAMETHOD gets the object, method, argument count and cstackEE
	// before the exception is built. The block after GETKNOWNXCEPT then sets offset 8 of cstackEE to
	// the quadword at offset 32 of what that slot held.
	if (cs.shrinkWrapJavaFrame) {
	    cs.gen_mov(a0, frame.cstackObject);
	    cs.gen_mov(a1, frame.cstackMethod);
	    cs.gen_mov(a2, frame.getArgCount());
	    cs.gen_mov(a3, frame.cstackEE);
	    cs.gen_call(INVOKEJAVAMETHOD);
	}

	// The exception code goes in a1 and cstackEE in a0.
	cs.gen_mov(a1, exceptionCode);
	cs.gen_mov(a0, frame.cstackEE);

	// ask the VM to construct the known exception

	cs.gen_call(GETKNOWNXCEPT);
	if (cs.shrinkWrapJavaFrame) {
	    cs.gen_mov(t3, frame.cstackEE);
	    cs.gen_mov(t1, new RegisterOffset(AlphaCodeStream.EE_FRAME, t3, 2));
	    cs.gen_mov(t1, new RegisterOffset(AlphaCodeStream.JFRAME_PREV, t1, 2));
	    cs.gen_mov(new RegisterOffset(AlphaCodeStream.EE_FRAME, t3, 2), t1);
	}

	// The new exception returns in ACC; any destination that is not a stack slot is cast to
	// Register.
	if (dst instanceof RegisterOffset)
	    cs.gen_mov((RegisterOffset) dst, ACC);
	else
	    cs.gen_mov((Register) dst, ACC);
    }

    /****************************************************************
     * 
     * 
     * Switch statement dispatch and implementation
     * 
     **/

    public void tableSwitch(cysaren.compiler.Location select, int lo, Label[] dests,
		    Label defaultDest) throws CodeGenerationException
    {
	// t0 holds the selector; t1 and t2 are also clobbered.
	Register switchval = t0;
	int activeLength = dests.length;

	movLocation(switchval, select);
	cs.gen_mov(t1, activeLength);	// ***note*** relies on Label[] layout...
	// The selector is biased by lo; example: lo 10 and select 12 give index 2.
	if (lo != 0)
	    cs.gen_sub(switchval, switchval, lo);
	// t2 receives the dispatch table built from dests with defaultDest.
	cs.gen_mov(t2, dests, (CodeLabel) defaultDest);
	// Compare code 29, the one ifIntInBoundsJump uses, checks the index against the table length
	// into v0.
	cs.gen_cmp(29, v0, switchval, t1);
      // must be able to interpret as unsigned, otherwise can allow hole
      // where despatch value is -1.
	cs.operate(AlphaCodeStream.INTL, v0, t1, 0x24, switchval);
	// 0x32 is the scaled add that arrayLoad uses for 8-byte elements; example: index 2 reads the
	// entry at t2 + 16.
	cs.operate(AlphaCodeStream.INTA, switchval, t2, 0x32, t2); // scaled add into the table
	// The chosen address is loaded from the table and jumped to.
	cs.gen_mov(v0, new RegisterOffset(0, t2, 2));
	cs.gen_jump(v0);
    }

    public void lookupSwitch(cysaren.compiler.Location select, int[] vals, Label[] dests,
		     Label defaultDest) throws CodeGenerationException
    {
	Register select_ = v0;

	// The selector stays in its register or is loaded into v0.
	if (select instanceof Register)
	    select_ = (Register) select;
	else
	    movLocation(select_, select);

	// Values are tested in array order and the first equal one wins; example: vals {1, 5, 9} with
	// select 9 emits and runs three compares.
	for (int i = 0; i < vals.length; i++) {
	    // Compare code 45, the ifIntEqualJump compare, writes t0, and branch 61 jumps on a nonzero
	    // result.
	    cs.gen_cmp(45, t0, select_, vals[i]);
	    cs.gen_branch(61, t0, (CodeLabel) dests[i]);
	}

	// When no value matched, a BR to defaultDest ends the sequence.
	cs.gen_branch(AlphaCodeStream.BR, v0, (CodeLabel) defaultDest);
    }
}
