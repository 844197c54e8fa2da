/*
 * Represents one operation inside a Block's doubly linked op list, and keeps two-way links with
 * the Values it reads (sources) and the Variables it writes (results). setBlock places a fresh op
 * and registers it as reader and writer; delete, replaceSource and replaceResult keep those links
 * in step with the slots. Around the links sit the SSA renaming hooks, initial result typing,
 * storage location setup and a consistency checker. The last part gives value-numbering hashes and
 * equality tests against a ValuePartition.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.util.Set;
import cysaren.util.Vector;

public abstract class Op
extends CompilerObject
implements Reader, Writer {

	//
	// attributes
	//

	private Block block = null;
	/**
	 * Null means this op is the block's first op, which checkConsistency enforces through
	 * getFirstOp; the forward link comes from the subclass through getNext.
	 */
	private SimpleOp prev;
	

	//
	// read accessors
	//

	/**
	 * @return the {@link Block} in which this operation appears; null if the operation was deleted
	 * @see #wasDeleted
	 */
	public final Block getBlock() {
		return block;
	}

	public final boolean wasDeleted() {
		// Also true before setBlock and after replace, because replace clears the block as well.
		return block == null;
	}

	/**
	 * Insert a new SimpleOp before <code>this</code>
	 */
	public void insertBefore(SimpleOp op) {
		// The op being inserted must be unplaced and unlinked in both directions.
		assert_(op.getBlock() == null
				&& op.getPrev() == null
				&& op.getNext() == null);
		// When this is the first op, splicing is left to the block's prepend.
		if (prev == null) {
			block.prepend(op);
		} else {
			prev.setNext(op);
			op.setPrev(prev);
			op.setNext(this);
			prev = op;
			// The block is set last, so the value links are registered only after op sits between
			// prev and this.
			op.setBlock(this.block);
		}
	}

	//
	// utility
	//

	/**
	 * Set the block of this operation and link its values to it.
	 */
	void setBlock(Block block) {
		// Only an unplaced op may be placed, so initializeValueLinks registers its reader and
		// writer links exactly once.
		assert_(this.block == null);
		this.block = block;
		initializeValueLinks();
	}

	/**
	 * Moves the op between blocks (or to null) without touching value links, and asserts the op is
	 * currently placed.
	 */
	void changeBlock(Block block) {
		assert_(this.block != null);
		this.block = block;
	}
	
	public Node getNode() {
		return block;
	}
	
	/**
	 * Across blocks this is strict block dominance; within one block it walks forward from this
	 * through getNext, so an op dominates itself. For example, with ops A, B, C in one block,
	 * A.dominates(C) is true and C.dominates(A) is false.
	 */
	public boolean dominates(Op op) {
		Block b = op.getBlock();
		if (block.strictlyDominates(b)) {
			return true;
		} else if (block == b) {
			Op x = this;
			while (x != null) {
				if (x == op)
					return true;
				x = x.getNext();
			}
			return false;
		} else {
			return false;
		}
	}
	
	public final Flowgraph getFlowgraph() {
		return block.getFlowgraph();
	}

	public abstract boolean isSideEffectFree();

	public abstract boolean isPure();

	public abstract Op getNext();

	public final SimpleOp getPrev() {
		return prev;
	}
	
	public final void setPrev(SimpleOp op) {
		prev = op;
	}
	
	/**
	 * Set by replace and read back through getReplacement.
	 */
	private Op replacement;
	
	Op getReplacement() {
		return replacement;
	}

	public void replace(Op op) {
		// Clears the block through changeBlock, so this works only on a placed op; reader and
		// writer links are left as they are.
		changeBlock(null);
		replacement = op;
	}

	public void delete() {
		// The guard makes a second delete do nothing. The block removes the op while it is still
		// recorded, and only then are the links dropped.
		if (block != null) {
			block.delete(this);
			unlinkAccessors();
			block = null;
		}
	}

	//
	// value links
	//

	void initializeValueLinks() {
		// Null result or source slots are skipped. A value read in two slots gets two reader
		// registrations, which is the count checkConsistency expects.
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			Variable var = getResult(i);
			if (var != null) {
				var.addWriter(this);
			}
		}
		count = getSourceCount();
		for (int i = 0; i < count; i++) {
			Value value = getSource(i);
			if (value != null) {
				value.addReader(this);
			}
		}
	}

	/**
	 * Adds every AssignableVariable found among results and sources to vars.
	 */
	void collectAssignableVariables(Set vars) {
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			Variable var = getResult(i);
			if (var instanceof AssignableVariable) {
				vars.add(var);
			}
		}
		count = getSourceCount();
		for (int i = 0; i < count; i++) {
			Value value = getSource(i);
			if (value instanceof AssignableVariable) {
				vars.add(value);
			}
		}
	}

	public void unlinkAccessors() {
		unlinkWriters();
		unlinkReaders();
	}
	
	public void unlinkReaders() {
		int count = getSourceCount();
		for (int i = 0; i < count; i++) {
			Value value = getSource(i);
			if (value != null) {
				value.removeReader(this);
			}
		}
	}
	
	public void unlinkWriters() {
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			Variable var = getResult(i);
			if (var != null) {
				var.removeWriter(this);
			}
		}
	}

	public abstract int getSourceCount();

	public abstract Value getSource(int index);

	protected abstract void setSource(int index, Value value);

	public final void replaceSource(int index, Value value) {
		// An unplaced op has no links yet, so only the slot changes. A placed op needs a non-null
		// value, since that value gains this op as a reader.
		if (getBlock() == null) {
			setSource(index, value);
		} else {
			Value old = getSource(index);
			setSource(index, value);
			if (wasDeleted()) {
				Op substitute = getSubstitute();
				if (substitute != null && old != null) {
					old.removeReader(this);
				}
			} else {
				value.addReader(this);
				if (old != null) {
					old.removeReader(this);
				}
			}
		}
	}

	protected Op getSubstitute() {
		return null;
	}

	public abstract int getResultCount();
	
	/**
	 * Return the only result of this operation.
	 */
	public final Variable getResult() {
		// Valid only for ops with exactly one result.
		assert_(getResultCount() == 1);
		return getResult(0);
	}

	public abstract Variable getResult(int index);

	/**
	 * Compute the result type of the <code>n</code>th result, as a
	 * function of the operands.
	 */
	protected abstract PotentialType computeResultType(int n) throws CompilationException;

	protected abstract void setResult(int index, Variable value);

	public final void replaceResult(int index, Variable value) {
		// As with replaceSource, a placed op needs a non-null value; the old variable loses this
		// writer and the new one gains it.
		if (getBlock() == null) {
			setResult(index, value);
		} else {
			Variable old = getResult(index);
			setResult(index, value);
			if (old != null) {
				old.removeWriter(this);
			}
			value.addWriter(this);
		}
	}

	void renameSources() throws VerificationException {
		// Each source is told its slot index so it can rename that particular use; every source
		// must be non-null here.
		int count = getSourceCount();
		for (int i = 0; i < count; i++) {
			Value value = getSource(i);
			value.renameUseIn(this, i);
		}
	}

	void pushSSADefs() {
		// Pushes each result as defined by this op at its slot; popSSADefs pops one definition per
		// result and is meant to pair with this call.
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			getResult(i).pushSSADefIn(this, i);
		}
	}

	void popSSADefs() {
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			getResult(i).popSSADef();
		}
	}

	void undefinedSource(int index) throws VerificationException {
		// Always throws, naming the source in that slot and the block.
		throw new VerificationException("variable "
				+ getSource(index)
				+ " used in { "
				+ getBlock()
				+ ": "
				+ this
				+ "} before definition");
	}

	//
	// method: emit
	//

	public abstract void emit(Emitter emitter) throws CompilationException;

	//
	// method: computeInitialTypes
	//

	/**
	 * Compute the types of results of this operation that have no type yet.
	 * Results whose computed type is a {@link DeferredType} are added to
	 * <code>deferred</code>.
	 */
	protected void computeInitialTypes(Vector deferred) throws CompilationException {
		// Only results that still have no type are computed; a null computed type is an internal
		// error. Every result must be non-null.
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			Variable var = getResult(i);
			if (var.getType() == null) {
				PotentialType type = computeResultType(i);
				if (type == null) {
					throw new InternalCompilerError("uncomputable initial type from " + this);
				} else {
					var.setType(type);
					if (type instanceof DeferredType) {
						// Variable has a DeferredType; defer its type
						// propagation.
						deferred.add(var);
					}
				}
			}
		}
	}

	//
	// method: verify
	//

	public abstract void verify() throws CompilationException;

	//
	// method: initializeLocations
	//

	/**
	 * Initialize the storage location of each {@link SSAVariable} result.
	 *
	 * @param allocator the storage allocator
	 */
	protected void initializeLocations(StorageAllocator allocator) {
		// Only SSAVariable results get a location from the allocator; other results are left
		// alone.
		int count = getResultCount();
		for (int i = 0; i < count; i++) {
			Value v = getResult(i);
			if (v instanceof SSAVariable) {
				SSAVariable var = (SSAVariable) v;
				var.initializeLocation(allocator);
			}
		}
	}

	//
	// debugging
	//

	/**
	 * Assert that the prev and next links of <code>this</code> are consistent,
	 * that every {@link Variable Variable} source has at least one writer,
	 * and that the links to and from every associated {@link Value Value}
	 * object match.
	 */
	public void checkConsistency()
	throws InconsistentFlowgraph {
		// A missing prev link is valid only for the block's first op, and a missing next link only
		// for the block's branch.
		if (getPrev() == null) {
			if (getBlock().getFirstOp() != this) {
				throw new InconsistentFlowgraph(
					this + " in " + getBlock() + " missing prev link");
			}
		} else {
			if (getPrev().getNext() != this) {
				throw new InconsistentFlowgraph(
					this + " in " + getBlock() + " inconsistent prev link");
			}
		}
		if (getNext() == null) {
			if (getBlock().getBranch() != this) {
				throw new InconsistentFlowgraph(
					this + " in " + getBlock() + " missing next link");
			}
		} else {
			if (getNext().getPrev() != this) {
				throw new InconsistentFlowgraph(
					this + " in " + getBlock() + " inconsistent next link");
			}
		}
		// For each source slot, the number of slots holding that value must equal the number of
		// times this op appears among the value's readers. For example, an op reading x in two
		// slots must appear twice in x's reader list.
		int count = getSourceCount();
		for (int i = 0; i < count; i++) {
			Value v = getSource(i);
			// count links reader -> source
			int ptr_links = 0;
			for (int j = 0; j < getSourceCount(); j++) {
				if (getSource(j) == v) {
					ptr_links++;
				}
			}
			// count links source -> reader
			int ref_links = 0;
			int rc = v.getReaderCount();
			for (int j = 0; j < rc; j++) {
				if (v.getReader(j) == this) {
					ref_links++;
				}
			}
			if (ref_links != ptr_links) {
				throw new InconsistentFlowgraph(
					this + " -> " + v + ": "
					+ ptr_links + " reader->source links, "
					+ ref_links + " source->reader links");
			}
			// A variable source must have at least one writer; any other value checks itself.
			if (v instanceof Variable) {
				Variable var = (Variable) v;
				if (var.getWriterCount() == 0) {
					throw new InconsistentFlowgraph(
						var + " used without definition in " + this);
				}
			} else {
				v.checkConsistency();
			}
		}
		count = getResultCount();
		for (int i = 0; i < count; i++) {
			Variable v = getResult(i);
			// Several writers (or none) are allowed only outside single assignment form.
			if (v.getWriterCount() != 1) {
				assert_(!getFlowgraph().inSingleAssignmentForm());
				// count links writer -> result(v)
				int ptr_links = 0;
				for (int j = 0; j < getResultCount(); j++) {
					if (getResult(j) == v) {
						ptr_links++;
					}
				}
				int ref_links = 0;
				// The first writer is this op or the first other writer whose node has a
				// non-negative index, so a shared variable is checked by one writer only.
				Writer first = null;
				int wc = v.getWriterCount();
				for (int j = 0; j < wc; j++) {
					Writer writer = v.getWriter(j);
					if (writer == this) {
						ref_links++;
						if (first == null) {
							first = this;
						}
					} else {
						if (first == null
						&&  writer.getNode().getIndex() >= 0) {
							// first writer found in a node with a valid index
							first = writer;
						}
					}
				}
				if (ref_links != ptr_links) {
					throw new InconsistentFlowgraph(
						this + " -> " + v + ": "
						+ ptr_links + " writer->result links, "
						+ ref_links + " result->writer links");
				}
				if (first == this) {
					// only check v if @this is its first writer
					v.checkConsistency();
				} else if (first == null) {
					// v has no writer in a node with a valid index
					throw new InconsistentFlowgraph(
						v + " used in " + this + "but no definitions are reachable");
				}
			} else {
				// the single writer must be @this
				if (v.getWriter(0) != this) {
					throw new InconsistentFlowgraph(
						v + " defined by " + this + " but writer link is "
						+ v.getWriter(0));
				}
				v.checkConsistency();
			}
		}
	}

	//
	// Value numbering
	//

	public final void hashValues(ValuePartition partition) {
		int count = getResultCount();
		// Impure ops, branches and ops without results are not numbered, and a zero hash also
		// skips numbering.
		if (!isPure() || this instanceof BranchOp || count == 0) {
			return;
		}
		int hash = valueHash(partition);
		if (hash == 0) {
			return;
		}
		// The first result gets the op's hash, and each later result folds in the class hash once
		// more: h, then combine(h, c), then combine(combine(h, c), c). Results must be
		// SSAVariables.
		for (int i = 0; ; ) {
			partition.insert((SSAVariable) getResult(i), hash);
			if (++i >= count) {
				break;
			}
			// hash another variable from the same Op
			hash = ValuePartition.combineHash(hash, getClass().hashCode());
		}
	}

	protected int valueHash(ValuePartition partition) {
		// Returning zero keeps forward references out of the partition.
		if (this instanceof ForwardReference) {
			return 0;
		}
		// Starts from the class hash and folds in each source's hash in slot order; every source
		// must be an SSAVariable.
		int hash = getClass().hashCode();
		int count = getSourceCount();
		for (int i = 0; i < count; i++) {
			SSAVariable use = (SSAVariable) getSource(i);
			hash = ValuePartition.combineHash(hash, use.getHash());
		}
		return hash;
	}

	protected boolean structurallyEqual(Op op) {
		// The base class adds no condition beyond matching class and sources.
		return true;
	}

	protected boolean equalsInPartition(Op op, ValuePartition partition) {
		// Matching needs the same class, purity, structural equality, the same source count and
		// pairwise equal sources in the partition.
		if (getClass() != op.getClass()
		||  !isPure() || !structurallyEqual(op)) {
			return false;
		}
		int count = getSourceCount();
		if (count != op.getSourceCount()) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (!partition.equal(
			    (SSAVariable) getSource(i),
			    (SSAVariable) op.getSource(i))) {
				return false;
			}
		}
		return true;
	}

	protected boolean conditionallyEquals(Op op, ValuePartition partition, Vector phiPairs) {
		// Same tests as equalsInPartition, but each source pair is compared with
		// conditionallyEqual, which is also given phiPairs.
		if (getClass() != op.getClass()
		||  !isPure() || !structurallyEqual(op)) {
			return false;
		}
		int count = getSourceCount();
		if (count != op.getSourceCount()) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (!partition.conditionallyEqual(
			    (SSAVariable) getSource(i),
			    (SSAVariable) op.getSource(i),
			    phiPairs)) {
				return false;
			}
		}
		return true;
	}
}
