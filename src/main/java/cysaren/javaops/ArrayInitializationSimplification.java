package cysaren.javaops;

import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.Block;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.Copy;
import cysaren.ssakit.LoadConstant;
import cysaren.ssakit.Node;
import cysaren.ssakit.Op;
import cysaren.ssakit.SimpleOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.util.HashSet;

/**
 * Simplifies the checked stores of constants into a freshly allocated
 * array of constant size into inline initialization code.
 *
 * A block containing the inline initialization code is inserted as the
 * successor of the <code>newarray</code> block; the null, bounds and type
 * checks of the recognized stores are bypassed.
 */
final class
ArrayInitializationSimplification
{
    public static void
    apply(JavaFlowgraph flowgraph)
    {
	flowgraph.beginTimer("array simplification");
	// The finally block ends the timer even when the pass throws.
	try
	    {
		new ArrayInitializationSimplification(flowgraph);
	    }
	finally
	    {
		flowgraph.endTimer("array simplification");
	    }
    }

    private ArrayInitializationSimplification(JavaFlowgraph flowgraph)
	{
	    this.flowgraph = flowgraph;
	    // The whole pass runs here. The walk starts at the entry node, which has no predecessor.
	    visit(null, flowgraph.getEntryNode());
	}

    private JavaFlowgraph flowgraph;

    private HashSet visited = new HashSet();

    /**
     * Successors 1..n-1 are visited recursively, and successor 0 is followed by looping, so long
     * straight chains do not deepen the Java stack. The visited set stops loops and stops any node
     * from being visited twice. pred is the node this one was first reached from.
     */
    private void
    visit(Node pred, Node node)
    {
	
	while (!visited.contains(node))
	    {
		visited.add(node);

		if (node instanceof Block)
		    {
			BranchOp branch = ((Block) node).getBranch();
			if (branch instanceof NewArray)
			    visitNewArray((NewArray) branch, pred);
		    }

		int succCount = node.getSuccCount();
		if (succCount == 0)
		    break;

		for (int i = 1, n = succCount; i < n; i++)
		    visit(node, node.getSucc(i));
		pred = node;
		node = node.getSucc(0);
	    }
    }

    /**
     * Recognizes, after a <code>newarray</code> of constant size, a run of
     * stores of constants at constant indices below that size, each guarded
     * by an array null check, a bounds check and, for reference elements,
     * a type check whose outcome is known.  The stores are moved into a new
     * initialization block that becomes the successor of the
     * <code>newarray</code>, followed by the remaining operations.
     */
    private void
    visitNewArray(NewArray newOp, Node pred)
    {
	JavaType type = ((ArrayType) newOp.getResultType()).getElementType();
	boolean isReference = type.isReference();
	Variable array = newOp.getResult(0);
	Value count = newOp.getSource(0);

	// The size must be an int constant, loaded into the newarray's size operand either just before
	// the newarray or, when the newarray starts its block, just before the IfIntLessThanZero that
	// ends pred. Any other shape is left alone.
	Op back = prevOp(newOp);
	LoadIntConstant sizeOp;
	if (back instanceof LoadIntConstant && back.getResult(0) == count)
	    sizeOp = (LoadIntConstant) back;
	else if (back == null && pred instanceof Block)
	    {
		back = ((Block) pred).getBranch();
		if (!(back instanceof IfIntLessThanZero))
		    return;
		back = prevOp(back);
		if (!(back instanceof LoadIntConstant) || back.getResult(0) != count)
		    return;
		sizeOp = (LoadIntConstant) back;
	    }
	else
	    return;

	int size = sizeOp.getValue();

	Block succ = (Block) newOp.getSucc(0);
	Op next = succ.getFirstOp();
	Copy arrayPushOp = null;
	// A copy of the array directly after the newarray is followed. Its variable is then redefined
	// at the head of the init block.
	if (next instanceof Copy)
	    {
		if (next.getSource(0) != array)
		    return;
		arrayPushOp = (Copy) next;
		array = next.getResult(0);
		next = nextOp(next);
	    }

	Block inits = null;
	while (true)
	    {
		Op op = next;

		// A verification op may lead each store sequence, and nextOp skips any that come later.
		if (op instanceof VerificationOp)
		    op = nextOp(op);
		Variable arrayCopy = array;
		if (op instanceof Copy)
		    {
			if (op.getSource(0) != array)
			    break;
			arrayCopy = op.getResult(0);
			op = nextOp(op);
		    }

		if (!(op instanceof LoadIntConstant))
		    break;
		LoadIntConstant indexOp = (LoadIntConstant) op;
		// A constant index below 0 or at or above the size ends the run, so that store keeps its
		// bounds check.
		if (indexOp.getValue() < 0 || indexOp.getValue() >= size)
		    break;
		Variable index = op.getResult(0);
		op = nextOp(op);

		if (!(op instanceof LoadConstant))
		    break;
		LoadConstant valueOp = (LoadConstant) op;
		Variable value = op.getResult(0);
		op = nextOp(op);

		// A long or double constant is followed by a SetSecondPart, which is skipped.
		if (op instanceof SetSecondPart &&
		    (valueOp instanceof LoadLongConstant ||
		     valueOp instanceof LoadDoubleConstant))
		    op = nextOp(op);

		/*
		 * Check if the array is null.
		 */
		if (!(op instanceof IfRefEqualNull &&
		      op.getSource(0) == arrayCopy))
		    break;
		// The else branch of the array null check is the non-null path.
		Block block = (Block) ((IfRefEqualNull) op).getElseNode();
		op = block.getFirstOp();
		if (!(op instanceof ArrayLength && op.getSource(0) == arrayCopy))
		    break;
		Variable length = op.getResult(0);
		op = nextOp(op);

		/*
		 * Check if the index is within the array bounds.
		 */
		if (!(op instanceof IfIntInBounds &&
		      op.getSource(0) == index &&
		      op.getSource(1) == length))
		    break;
		// The then branch of the bounds check is the in-range path.
		block = (Block) ((IfIntInBounds) op).getThenNode();
		op = block.getFirstOp();

		/*
		 * Check types.
		 */
		if (isReference)
		    {
			if (!(op instanceof IfRefEqualNull &&
			      op.getSource(0) == value))
			    break;

			IfRefEqualNull valueNullCheck = (IfRefEqualNull) op;
			// A null value goes straight to the store block, so the type check's then branch must
			// lead to that same block.
			Block typechecked = (Block) valueNullCheck.getThenNode();

			block = (Block) valueNullCheck.getElseNode();
			op = block.getFirstOp();
			if (!(op instanceof GetArrayElementClass &&
			      op.getSource(0) == arrayCopy))
			    break;
			Value arrayDynamicType = op.getResult(0);

			op = op.getNext();
			if (!(op instanceof IfInstanceOfDynamic &&
			      op.getSource(0) == value &&
			      op.getSource(1) == arrayDynamicType &&
			      ((IfInstanceOfDynamic) op).getThenNode() == typechecked &&
			      resultKnownInstanceOf(valueOp, type)))
			    break;

			block = typechecked;
			op = block.getFirstOp();
		    }

		if (!(op instanceof ArrayStore &&
		      op.getSource(0) == arrayCopy &&
		      op.getSource(1) == index &&
		      op.getSource(2) == value))
		    break;
		// Scanning resumes in the block holding the store, behind all of its checks.
		next = op.getNext();

		// Each recognized store moves its index, value and store ops into one shared init block.
		inits = simplify(inits, newOp, indexOp, valueOp, (ArrayStore) op);
	    }

	if (inits != null)
	    {
		// The original push copy stays in the bypassed block, so its result is defined again here
		// from the newarray result.
		if (arrayPushOp != null)
		    inits.append(new Copy(arrayPushOp.getResult(0),
					  newOp.getResult(0)));
		// Everything after the last recognized store moves too, so the init block carries on where
		// the run stopped.
		for (Op op = next; op != null;)
		    {
			Op skip = op.getNext();
			inits.appendMovedOperation(op);
			op = skip;
		    }
		newOp.setSucc(0, inits);
	    }
    }

    private boolean
    resultKnownInstanceOf(Op op, JavaType type)
    {
	// Null can be stored into any reference array.
	if (op instanceof LoadNullConstant)
	    return type.isReference();
	else if (op instanceof LoadStringConstant &&
		 type instanceof Metaclass)
	    {
		Metaclass c = (Metaclass) type;
		return
		    (c.isJavaLangObject() ||
		     c == c.getWorld().getStringClass());
	    }

	return false;
    }

    private Block
    simplify(Block block, NewArray newOp, LoadIntConstant indexOp,
	     LoadConstant valueOp, ArrayStore storeOp)
    {
	Block old = newOp.getBlock();

	if (block == null)
	    block = flowgraph.newBlock(old.getName() + "_init");

	// The store's array variable was defined by a copy in the bypassed check blocks, so it is
	// redefined here from the newarray result.
	block.append(new Copy((Variable) storeOp.getSource(0),
			      newOp.getResult(0)));
	block.appendMovedOperation(indexOp);
	block.appendMovedOperation(valueOp);
	block.appendMovedOperation(storeOp);

	return block;
    }

    /**
     * Returns the next operation after <code>op</code>, ignoring
     * verification operations.  Returns <code>null</code>
     * if this operation is not a <code>SimpleOp</code>.
     */
    private Op
    nextOp(Op op)
    {
	// Branches are not SimpleOps, so matching stops at a block's end: null fails every instanceof
	// test.
	if (!(op instanceof SimpleOp))
	    return null;
	else
	    do
		op = ((SimpleOp) op).getNext();
	    while (op instanceof VerificationOp);

	return op;
    }

    private Op
    prevOp(Op op)
    {
	// Returns null at the start of a block, which visitNewArray relies on to look into pred.
	do
	    op = op.getPrev();
	while (op instanceof VerificationOp);
	return op;
    }
}
