/*
 * Groups SSA variables into congruence classes using an open-addressing hash table. The
 * constructor sizes the table from the node count, then walks the node tree from the entry node,
 * and each op in a block reports its results through insert with a hash. A slot holds either one
 * variable or a Vector of variables that equal judged congruent to its first member, so a Vector
 * holds at least two. After numbering, slot and collision counts are recorded on the flowgraph,
 * and traverseCongruentValues later hands each shared class to a visitor.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.util.Vector;

/** Partition of values into congruence classes. */
public class ValuePartition extends CompilerObject {
    private Flowgraph flowgraph;

    /**
     * Each slot is null, one SSAVariable, or a Vector of congruent variables; the length stays a
     * power of two so a mask can replace modulo.
     */
    private Object[] table;

    public ValuePartition(Flowgraph flowgraph) {
        this.flowgraph = flowgraph;
        flowgraph.startTimer("numbering values");
        try {
            this.table =
                new Object[estimateTableSize(flowgraph.getNodeCount())];
            visitNode(flowgraph.getEntryNode());
        }
        finally { flowgraph.endTimer("numbering values"); }
        // A Vector slot counts toward both the occupied total and the shared total.
        int nonnull = 0;
        int vectors = 0;
        for (int i = 0; i < table.length; ++i) {
            Object entry = table[i];
            if (entry != null) ++nonnull;
            else continue;
            if (entry instanceof Vector) ++vectors;
        }
        flowgraph.recordCount(nonnull, "partition value");
        flowgraph.recordCount(vectors, "partition shared value");
        flowgraph.recordCount(table.length, "partition table slot");
        flowgraph.recordCount(collisions, "partition table collision");
    }

    /**
     * Counts probe steps past non-congruent entries; rehash resets it, so it reflects only the
     * current table.
     */
    private int collisions = 0;
    
    /**
     * Rounds up to the next power of two, e.g. 5 nodes gives 8, and 0 or 1 node gives 1.
     */
    private int estimateTableSize(int nodeCount) {
        int n = 1;
        while (n < nodeCount) n *= 2; // n is power of 2
        CompilerObject.assert_(isPowerOf2(n));
        return n;
    }

    private boolean isPowerOf2(int n) {
        return (n & (n - 1)) == 0;
    }

    /**
     * Each op of a block is hashed in list order before recursing into the children, and deleted
     * children are skipped.
     */
    private void visitNode(Node node) {
        if (node instanceof Block) {
            Block block = (Block)node;
            for (Op op = block.getFirstOp(); op != null; op = op.getNext()) {
                op.hashValues(this);
            }
        }
        
        for (int i = 0, n = node.getChildCount(); i < n; ++i) {
            Node child = node.getChild(i);
            if (child.wasDeleted()) continue;
            visitNode(child);
        }
    }

    /**
     * The hash is stored on the variable first, because insertValue asserts that it was computed
     * and reads it to pick the slot.
     */
    public void insert(SSAVariable variable, int hash) {
        variable.setHash(hash);
        insertValue(variable);
    }

    private void insertValue(SSAVariable value) {
        CompilerObject.assert_(value.hashComputed());
        
        int mask = table.length - 1;
        // For example, hash 13 in an 8-slot table starts probing at 13 & 7 = 5.
        int initial = value.getHash() & mask;
        
        int probe = initial;
        do {
            Object entry = table[probe];
            if (entry == null) {
                table[probe] = value;
                return;
            }
            SSAVariable old;
            Vector vector;
            if (entry instanceof SSAVariable) {
                old = (SSAVariable)entry;
                vector = null;
            }
            else {
                // Only the first member of a class is compared; the others joined because they
                // matched it.
                vector = (Vector)entry;
                old = (SSAVariable)vector.get(0);
            }
            
            if (equal(value, old)) {
                // A second congruent value turns a single-variable slot into a Vector holding
                // both, in insertion order.
                if (vector == null) {
                    vector = new Vector();
                    vector.add(old);
                    table[probe] = vector;
                }
                vector.add(value);
                return;
            }
            else {
                // linear probing; grow the table once it is full
                ++collisions;
                // Steps to the next slot with wraparound; returning to the home slot means every
                // slot holds another class, so the table doubles and the insert restarts.
                probe = (probe + 1) & mask;
                if (probe == initial) {
                    rehash();
                    insertValue(value);
                    return;
                }
            }
        }
        while (true);
    }

    private void rehash() {
        Object[] old = table;
        // Values are reinserted one at a time under the new mask, so the members of a class are
        // regrouped by equal rather than moved as a Vector.
        collisions = 0;
        table = new Object[old.length * 2];
        for (int i = 0; i < old.length; ++i) {
            Object entry = old[i];
            if (entry == null) continue;
             if (entry instanceof SSAVariable) {
                SSAVariable value = (SSAVariable)entry;
                insertValue(value);
            }
            else {
                Vector vector = (Vector)entry;
                int n = vector.size();
                for (int j = 0; j < n; ++j) {
                    SSAVariable value = (SSAVariable)vector.get(j);
                    insertValue(value);
                }
            }
        }
    }

    /** Combine two hash values in a non-associative fashion. */
    public static int combineHash(int x, int y) {
        // Adding one to each input keeps a zero input from zeroing the product, and the high 32
        // bits are folded into the low ones. E.g. (1,2) gives 2*3 = 6; nesting order matters,
        // since combining 6 with 3 gives 28, while combining 1 with combineHash(2,3) = 12 gives
        // 26.
        long p = (long)(x + 1) * (y + 1);
        int hash = (int)p ^ (int)(p >>> 32);
        // A zero result, e.g. when x is -1 and the product is 0, is replaced by 1.
        if (hash == 0) return 1; // avoid a zero hash
        else return hash;
    }

    public static int combineHashDebug(int x, int y) {
        int r = combineHash(x, y);
        System.out.println("combineHash(" + Integer.toHexString(x) +
                           ", " + Integer.toHexString(y) +
                           ") = " + Integer.toHexString(r));
        return r;
    }

    public static int combineHashLong(int hash, long x) {
        // Mixes in the low 32 bits of x first, then the high 32 bits.
        return combineHash(combineHash(hash, (int)x), (int)(x >>> 32));
    }

    /** Return true if v1 and v2 are congruent in the table.  It may
     * report congruent values as non-equal. */
    public boolean equal(SSAVariable v1, SSAVariable v2)
    {
        if (v1 == v2) return true;
        // Differing hashes rule out congruence at once; matching hashes still need the writers
        // compared.
        if (v1.getHash() != v2.getHash()) return false;
        Writer w1 = v1.getWriter();
        Writer w2 = v2.getWriter();
        // Only results of ops of the same concrete class can match, so any other writer yields
        // false even when the values are congruent.
        if (w1 instanceof Op && w1.getClass() == w2.getClass()) {
            // find the equivalence result pair...
            for (int i = 0, n = w1.getResultCount(); true; ++i) {
                if (i >= n) {
                    throw new InternalCompilerError("definition of " + v1 +
                                                    " not found in " + w1);
                }
                if (w1.getResult(i) == v1) {
                    if (w2.getResult(i) != v2) return false;
                    break;
                }
            }
            
            // The op compares its own operands, with this partition available for checking their
            // congruence.
            return ((Op)w1).equalsInPartition((Op)w2, this);
        }
        else return false;
    }

    /** Return true if v1 and v2 are congruent under the given hypothesis. */
    public boolean conditionallyEqual(SSAVariable v1, SSAVariable v2,
                                      Vector hypothesis)
    {
        if (v1 == v2) return true;
        // Hashes are compared only when both are computed, so this works on variables not yet
        // inserted.
        if (v1.hashComputed() && v2.hashComputed() &&
            v1.getHash() != v2.getHash()) return false;
        Writer w1 = v1.getWriter();
        Writer w2 = v2.getWriter();

        if (w1 instanceof Op && w1.getClass() == w2.getClass()) {
            // find the equivalence result pair...
            for (int i = 0, n = w1.getResultCount(); true; ++i) {
                if (i >= n) {
                    throw new InternalCompilerError("definition of " + v1 +
                                                    " not found in " + w1);
                }
                if (w1.getResult(i) == v1) {
                    if (w2.getResult(i) != v2) return false;
                    break;
                }
            }
            
            return ((Op)w1).conditionallyEquals((Op)w2, this, hypothesis);
        }
        else return false;
    }

    public void traverseCongruentValues(CongruentSetVisitor visitor) {
        for (int i = 0; i < table.length; ++i) {
            Object entry = table[i];
            // Single variables and empty slots are skipped, so the visitor receives only classes
            // of two or more, in slot order, each as a fresh array.
            if (!(entry instanceof Vector)) continue;
            Vector vector = (Vector)entry;
            SSAVariable[] values = new SSAVariable[vector.size()];
            vector.copyInto(values);
            visitor.visitCongruentValues(values);
        }
    }
    
    /** Visitor used to control traversal of congruent value sets. */
    public interface CongruentSetVisitor {
        /** Receive a congruent value set. */
        void visitCongruentValues(SSAVariable[] values);
    }

    public void printTo(PrintWriter stream) {
        // Prints the collision count, then one line per occupied slot listing the writers of its
        // variables.
        stream.println("partition table: (" + collisions + " collision" +
                       (collisions == 1 ? "" : "s") +")");
        for (int i = 0; i < table.length; ++i) {
            Object entry = table[i];
            if (entry == null) continue;
            stream.print("  [" + i + "] ");
            if (entry instanceof SSAVariable) {
                stream.println(((SSAVariable)entry).getWriter());
            }
            else {
                Vector vector = (Vector)entry;
                for (int j = 0; j < vector.size(); ++j) {
                    if (j > 0) stream.print(", ");
                    stream.print(((SSAVariable)vector.get(j)).getWriter());
                }
                stream.println();
            }
        }
    }
}
