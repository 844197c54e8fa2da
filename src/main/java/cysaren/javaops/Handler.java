/*
 * Serves as the base for exception handlers used while converting bytecode to SSA form. Each
 * handler stores the flowgraph and the variable that receives the thrown exception.
 * knownExceptionBlock builds at most one block per exception type, which loads that exception and
 * passes it to the subclass's handleException.
 */
package cysaren.javaops;

import java.util.Hashtable;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.Node;

abstract class Handler implements Cloneable {
    protected JavaFlowgraph flowgraph;
    protected AssignableVariable exceptionVariable;

    Handler(JavaFlowgraph flowgraph, AssignableVariable exceptionVariable) {
        this.flowgraph = flowgraph;
        this.exceptionVariable = exceptionVariable;
    }

    /**
     * Object.clone is shallow, so the copy shares the flowgraph, the exception variable and any
     * cache already created.
     */
    Handler clone(Handler next) {
        try {
            return (Handler)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("unexpected failure: " + e);
        }
    }

    abstract ExceptionHandler getExceptionHandler();

    abstract Block getBlock();

    abstract String getName();

    abstract Handler getNext();

    abstract void handleException(Block block);

    abstract Node getPendingExceptionNode();

    private Hashtable knownExceptionBlocks;

    /**
     * The cache is keyed by exception type only. The label names just the first block built for a
     * type, and a later call with another label returns that same block.
     */
    Block knownExceptionBlock(String label, Metaclass exceptionType) {
        if (knownExceptionBlocks == null)
            knownExceptionBlocks = new Hashtable();

        Block block = (Block)knownExceptionBlocks.get(exceptionType);
        if (block == null) {
            block = flowgraph.newBlock(getName() + "_" + label);
            // Load the known exception, then let this handler deal
            // with it.
            block.append(new LoadKnownException(exceptionVariable,
                                                exceptionType));

            handleException(block);
            knownExceptionBlocks.put(exceptionType, block);
        }

        return block;
    }
}
