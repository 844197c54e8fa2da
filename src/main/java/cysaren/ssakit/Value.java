package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Enumeration;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.util.Vector;

/** Abstract base class for any value that can be used as an operand. */
public abstract class Value extends CompilerObject {
    protected Vector readers = new Vector();

    private PotentialType type = null;

    public PotentialType getPotentialType() {
        return type;
    }

    public Type getType() {
        // Returns null when no type was set, and throws ClassCastException when the potential type
        // is not a Type.
        return (Type)type;
    }

    public void setType(PotentialType type) {
        CompilerObject.assert_(type != null);
        CompilerObject.assert_(this.type == null || this.type instanceof PotentialType);
        this.type = type;
    }

    public int addReader(Reader reader) {
        readers.add(reader);
        // The returned index is this reader's position now; removing an earlier reader shifts it.
        return readers.size() - 1;
    }

    void removeReader(Reader reader) {
        // Removing a reader that was never added is a flowgraph error.
        if (!readers.removeElement(reader)) {
            throw new InvalidFlowgraph(this + ".removeReader(" + reader +
                                       "): not an element");
        }
    }

    Enumeration enumerateReaders() {
        return readers.elements();
    }

    public int getReaderCount() {
        return readers.size();
    }

    public Reader getReader(int index) {
        return (Reader)readers.get(index);
    } 

    protected void setReader(int index, Reader reader) {
        readers.set(index, reader);
    }

    public void replaceUses(Value value) {
        // The loop ends only if each replaceSource call drops reader 0 from this value's readers;
        // a reader that no longer lists this value as a source would keep it spinning.
        while (getReaderCount() > 0) {
            Reader reader = getReader(0);
            for (int i = 0; i < reader.getSourceCount(); ++i) {
                if (reader.getSource(i) == this) {
                    reader.replaceSource(i, value);
                    break;
                }
            }
        }
    }
    
    /** Hook for renaming a use of this value in an op; does nothing
     * by default. */
    void renameUseIn(Op op, int index)
        throws VerificationException
    {
    }
    
    /** Location allocated for this value. */
    private Location location;

    /** Returns true if a location has been assigned for <code>this</code>. */
    public boolean locationAllocated() { return location != null; }
    
    /** Print the location assigned to a value.  Outputs nothing if
     * the location was not assigned. */
    public final void printLocation(PrintWriter stream) {
        if (location != null) stream.print("<" + location + ">");
    }
    
    /** Return the location for this value. */
    public Location getLocation() {
        if (location == null) {
            // For SSA variables the message names the defining writer and its node, to help trace
            // where allocation was skipped.
            String more = "";
            if (this instanceof SSAVariable) {
                Writer writer = ((SSAVariable)this).getWriter();
                if (writer == null) more = " (no definition)";
                else more = " defined in " + writer.getNode() + " [" + writer + "]";
            }
            throw new InternalCompilerError("no location allocated for " +
                                            this + more);
        }
        return location;
    }

    public static Location[] getLocations(Value[] values) {
        Location[] locations = new Location[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Throws on the first value that has no location.
            locations[i] = values[i].getLocation();
        }
        return locations;
    }
    
    /** Initialize the location for this value. */
    protected abstract void initializeLocation(StorageAllocator allocator);

    /**
     * Passing null makes locationAllocated false again.
     */
    void setLocation(Location location) { this.location = location; }

    /** Compute a weight for the value.  This is the sum of all weights
     * for the nodes that read the value. */
    public long computeWeight() {
        long weight = 0;
        
        int n = getReaderCount();
        for (int i = 0; i < n; ++i) {
            if (getReader(i).getNode() == null) {
                System.err.println("reader " + i + " of " + this +
                                   " was deleted, dest is " +
                                   ((Op)getReader(i)).getResult(0));
            }
        }

        // Each reader adds its node's weight, so a node reading the value twice counts twice. For
        // example, two readers in a node of weight 10 plus one in a node of weight 1 give 21.
        n = getReaderCount();
        for (int i = 0; i < n; ++i) {
            weight += getReader(i).getNode().getWeight();
        }
        
        return weight;
    }
    
    /** Check <code>this</code> for internal consistency. */
    public void checkConsistency() throws InconsistentFlowgraph {
        // Deferred types must be resolved before the flowgraph counts as consistent.
        if (type instanceof DeferredType) {
            throw new InconsistentFlowgraph(this + ": unresolved deferred type " + type);
        }
    }
}
