package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Type;
import cysaren.util.Set;
import cysaren.util.Vector;

/**
 * The node where the procedure starts. Its single successor is the start block, and it is the
 * writer of the parameter variables.
 */
public class EntryNode extends Node implements Writer {

    private Variable[] parameters;
    private Type[] parameterTypes;
    private Node start;

    EntryNode(Flowgraph flowgraph, Type[] parameterTypes, Variable[] parameters) {
        super(flowgraph);
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
        for (int i = 0; i < parameters.length; i++)
            parameters[i].addWriter(this);
    }

    public String getName() {
        return "entry";
    }

    public Node getNode() {
        return this;
    }

    public int getResultCount() {
        return parameters.length;
    }

    public Variable getResult(int index) {
        return parameters[index];
    }

    public void replaceResult(int index, Variable variable) {
        Variable old = parameters[index];
        parameters[index] = variable;
        old.removeWriter(this);
        variable.addWriter(this);
    }

    public int getSuccCount() {
        return 1;
    }

    public Node getSucc(int i) {
        CompilerObject.assert_(i == 0);
        return start;
    }

    public void setSucc(int i, Node succ) {
        CompilerObject.assert_(i == 0);
        start = succ;
    }

    public int countOps() {
        return 0;
    }

    public boolean isMergable() {
        return true;
    }

    /** The entry has no ops of its own. */
    public void delete(Op op) {
        throw new InvalidFlowgraph("entry has no op " + op);
    }

    /** Control enters here from the caller, so no label is placed. */
    public Label getLabel(Emitter emitter) throws CodeGenerationException {
        return null;
    }

    void collectAssignableVariables(Set variables) {
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i] instanceof AssignableVariable)
                variables.add(parameters[i]);
    }

    /** The entry has no predecessors, so it is never in a dominance frontier. */
    void insertPhi(AssignableVariable variable) {
    }

    /** The parameters are defined here, around the renaming of the whole graph. */
    void renameVariables() throws VerificationException {
        for (int i = 0; i < parameters.length; i++)
            parameters[i].pushSSADefIn(this, i);
        super.renameVariables();
        for (int i = parameters.length - 1; i >= 0; i--)
            parameters[i].popSSADef();
    }

    void computeInitialTypes(Vector deferred) {
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i].getPotentialType() == null)
                parameters[i].setType(parameterTypes[i]);
    }

    /** Runs once per call. */
    int computeWeight(int intraWeight, int interWeight) {
        weight = interWeight;
        return weight;
    }

    protected void initializeLocations(StorageAllocator allocator) {
        for (int i = 0; i < parameters.length; i++)
            parameters[i].initializeLocation(allocator);
    }

    public void checkConsistency() throws InconsistentFlowgraph {
        super.checkConsistency();
        for (int i = 0; i < parameters.length; i++)
            parameters[i].checkConsistency();
    }

    /** The header, then the parameters on one line. */
    public void printTo(PrintWriter stream) {
        super.printTo(stream);
        if (parameters.length > 0) {
            stream.print("\tparameters ");
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0)
                    stream.print(", ");
                parameters[i].printTo(stream);
            }
            stream.println();
        }
    }
}
