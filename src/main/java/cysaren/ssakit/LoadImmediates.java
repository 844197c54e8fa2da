package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.compiler.Location;
import cysaren.compiler.TargetMachine;

/**
 * Gives each constant that the target can use as an immediate operand that operand as its
 * location. The load stays in place as the definition; it emits nothing for an immediate.
 */
public class LoadImmediates extends Phase {

    private TargetMachine target;

    private LoadImmediates(Flowgraph flowgraph, TargetMachine target) {
        super(flowgraph);
        this.target = target;
    }

    public static void apply(Flowgraph flowgraph, TargetMachine target)
        throws CompilationException
    {
        new LoadImmediates(flowgraph, target).run();
    }

    protected void visitOp(Op op) {
        if (op instanceof LoadConstant) {
            Location location = ((LoadConstant)op).getImmediateLocation(target);
            if (location != null)
                op.getResult(0).setLocation(location);
        }
    }
}
