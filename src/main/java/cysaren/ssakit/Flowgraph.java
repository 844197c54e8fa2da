package cysaren.ssakit;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.util.Counter;
import cysaren.util.Counters;
import cysaren.util.Stack;
import cysaren.util.StableSet;
import cysaren.util.TimerTree;
import cysaren.util.Vector;

/**
 * A procedure as a control-flow graph of nodes: an EntryNode that defines the parameters, the
 * blocks, and an ExitNode that every exit leads to.
 *
 * <p>Once the graph is built, convertToSSA links predecessors, splits critical edges, builds the
 * dominator tree, numbers the nodes in its pre-order (so dominance is an interval test), places
 * phis at the iterated dominance frontiers and renames the variables. The state then goes from 0
 * (built) to 1 (SSA); SSADeconstruction makes it 2, after which critical edges are allowed.
 */
public class Flowgraph extends CompilerObject {

    public boolean printLocations = false;
    public boolean printWeights = false;
    public boolean printPredecessors = false;
    public boolean printDominators = false;
    public boolean printChildren = false;
    public boolean printTypes = false;
    public boolean printOnErrors = false;

    /** Name labels after their blocks. */
    public boolean debugNames = true;

    private String name;
    private Type[] parameterTypes;
    private Variable[] parameters;
    private Type[] returnTypes;

    private EntryNode entry;
    private ExitNode exit;

    /** The nodes by index, which is their dominator-tree pre-order; deleted nodes leave null. */
    private Node[] nodes = new Node[0];

    /** The dominator-tree depth of each node, by index. */
    private int[] levels = new int[0];
    private int treeLevels = 0;

    private int state = 0;

    private Linearization linearization;
    private Frame frame;

    private TimerTree timers = new TimerTree();
    private Counters counters = new Counters();

    public Flowgraph(String name, Type[] parameterTypes, Variable[] parameters, Type[] returnTypes) {
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
        this.returnTypes = returnTypes;
        entry = new EntryNode(this, parameterTypes, parameters);
        exit = new ExitNode(this);
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public Type[] getParameterTypes() {
        return parameterTypes;
    }

    public Type[] getReturnTypes() {
        return returnTypes;
    }

    public void setStart(Block start) {
        entry.setSucc(0, start);
    }

    public Node getEntryNode() {
        return entry;
    }

    public ExitNode getExitNode() {
        return exit;
    }

    //////////////////////////////////////////////////////////////////////////
    // the node array

    public int getNodeCount() {
        return nodes.length;
    }

    /** The node with the given index, or null for a deleted node or an index out of range. */
    public Node getNode(int index) {
        if (index < 0 || index >= nodes.length)
            return null;
        return nodes[index];
    }

    /** The nodes that are still in the graph, in index order. */
    public Enumeration enumerateNodes() {
        Vector vector = new Vector(nodes.length);
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i] != null)
                vector.add(nodes[i]);
        return vector.elements();
    }

    void delete(Node node) {
        int index = node.getIndex();
        if (index >= 0 && index < nodes.length && nodes[index] == node)
            nodes[index] = null;
    }

    int getLevel(Node node) {
        return levels[node.getIndex()];
    }

    int getTreeLevels() {
        return treeLevels;
    }

    public int getState() {
        return state;
    }

    public boolean inSingleAssignmentForm() {
        return state >= 1;
    }

    /** Called by SSADeconstruction once the phis have their copies. */
    void setState(int state) {
        this.state = state;
    }

    //////////////////////////////////////////////////////////////////////////
    // building the graph structure

    /**
     * Link predecessors, split critical edges, and build, number and check the dominator tree.
     */
    private void initializeGraph() throws InconsistentFlowgraph {
        if (entry.getSucc(0) == null)
            throw new InconsistentFlowgraph("no start block in " + name);
        Node.initializePredecessors(entry);
        splitCriticalEdges();
        computeDominators();
        recomputeNodeIndices();
        checkDominatorConsistency();
        computeWeights();
    }

    /** The nodes reachable from the entry, in depth-first order. */
    private Vector reachableNodes() {
        Vector order = new Vector();
        Hashtable seen = new Hashtable();
        Stack stack = new Stack();
        stack.push(entry);
        seen.put(entry, entry);
        while (!stack.empty()) {
            Node node = (Node)stack.pop();
            order.add(node);
            for (int i = node.getSuccCount() - 1; i >= 0; i--) {
                Node succ = node.getSucc(i);
                if (seen.get(succ) == null) {
                    seen.put(succ, succ);
                    stack.push(succ);
                }
            }
        }
        return order;
    }

    /**
     * An edge from a node with several successors to a node with several predecessors gets a
     * block of its own, so that phi copies can be placed on it. The start block gets one too when
     * it has predecessors besides the entry, so that no phi has the entry as a predecessor.
     */
    private void splitCriticalEdges() {
        Vector order = reachableNodes();
        for (int k = 0; k < order.size(); k++) {
            Node node = (Node)order.get(k);
            int count = node.getSuccCount();
            for (int i = 0; i < count; i++) {
                Node succ = node.getSucc(i);
                if (succ.getPredCount() > 1 && !(succ instanceof ExitNode)
                    && (count > 1 || node == entry))
                    splitEdge(node, i);
            }
        }
    }

    void splitEdge(Node node, int i) {
        Node succ = node.getSucc(i);
        Block split = new Block(this, node + "_" + succ);
        split.append(new Goto(succ));
        int predIndex = node.succPredIndex[i];
        node.setSucc(i, split);
        succ.setPred(predIndex, split);
        split.succPredIndex = new int[] { predIndex };
        node.succPredIndex[i] = split.addPred(node);
    }

    /**
     * Immediate dominators by the iterative method over the reverse postorder (Cooper, Harvey
     * and Kennedy). Children are added in reverse postorder.
     */
    private void computeDominators() {
        Vector postorder = new Vector();
        depthFirst(postorder);
        int n = postorder.size();
        Hashtable number = new Hashtable();
        for (int k = 0; k < n; k++)
            number.put(postorder.get(k), Integer.valueOf(k));
        Node[] idom = new Node[n];
        idom[n - 1] = entry;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int k = n - 2; k >= 0; k--) {
                Node node = (Node)postorder.get(k);
                Node newIdom = null;
                for (int j = 0, m = node.getPredCount(); j < m; j++) {
                    Node pred = node.getPred(j);
                    Integer p = (Integer)number.get(pred);
                    if (p == null || idom[p.intValue()] == null)
                        continue;
                    newIdom = newIdom == null ? pred
                        : intersect(pred, newIdom, idom, number, postorder);
                }
                if (idom[k] != newIdom) {
                    idom[k] = newIdom;
                    changed = true;
                }
            }
        }
        for (int k = n - 2; k >= 0; k--) {
            Node node = (Node)postorder.get(k);
            node.setImmediateDominator(idom[k]);
        }
    }

    /** The nearest common dominator of a and b, walking up by postorder number. */
    private static Node intersect(Node a, Node b, Node[] idom, Hashtable number, Vector postorder) {
        int na = ((Integer)number.get(a)).intValue();
        int nb = ((Integer)number.get(b)).intValue();
        while (na != nb) {
            while (na < nb)
                na = ((Integer)number.get(idom[na])).intValue();
            while (nb < na)
                nb = ((Integer)number.get(idom[nb])).intValue();
        }
        return (Node)postorder.get(na);
    }

    /**
     * Number the nodes in pre-order of the dominator tree, rebuild the node array and the levels.
     */
    public void recomputeNodeIndices() {
        Vector order = new Vector();
        Vector depth = new Vector();
        number(entry, 0, order, depth);
        nodes = new Node[order.size()];
        levels = new int[order.size()];
        treeLevels = 0;
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = (Node)order.get(i);
            levels[i] = ((Integer)depth.get(i)).intValue();
            if (levels[i] + 1 > treeLevels)
                treeLevels = levels[i] + 1;
        }
    }

    private int number(Node node, int level, Vector order, Vector depth) {
        node.setIndex(order.size());
        order.add(node);
        depth.add(Integer.valueOf(level));
        for (int i = 0, n = node.getChildCount(); i < n; i++)
            number(node.getChild(i), level + 1, order, depth);
        node.setChildIndexBounds(order.size());
        return order.size();
    }

    /**
     * The depth of a depth-first spanning tree of the graph, from the entry; the recursive walks
     * over the graph go this deep.
     */
    public int computeTreeDepth() {
        return depthFirst(new Vector());
    }

    /**
     * Walks the graph depth-first from the entry, without recursion, adding the nodes to
     * postorder as they are finished; returns the deepest the walk went.
     */
    private int depthFirst(Vector postorder) {
        Hashtable seen = new Hashtable();
        Stack nodeStack = new Stack();
        Stack nextStack = new Stack();
        nodeStack.push(entry);
        nextStack.push(new int[] { 0 });
        seen.put(entry, entry);
        int depth = 1;
        while (!nodeStack.empty()) {
            Node node = (Node)nodeStack.peek();
            int[] next = (int[])nextStack.peek();
            if (next[0] < node.getSuccCount()) {
                Node succ = node.getSucc(next[0]++);
                if (succ != null && seen.get(succ) == null) {
                    seen.put(succ, succ);
                    nodeStack.push(succ);
                    nextStack.push(new int[] { 0 });
                    if (nodeStack.size() > depth)
                        depth = nodeStack.size();
                }
            }
            else {
                nodeStack.pop();
                nextStack.pop();
                postorder.add(node);
            }
        }
        return depth;
    }

    /** How much more often a loop body runs than the code around the loop. */
    private static final int LOOP_WEIGHT = 8;

    /** Loops nested deeper than this weigh no more. */
    private static final int MAX_LOOP_DEPTH = 6;

    /**
     * Give every node a weight from the natural loops it lies in: LOOP_WEIGHT to the power of the
     * loop depth, adjusted by the block's branch; entry and exit run once.
     */
    void computeWeights() {
        int n = nodes.length;
        int[] depth = new int[n];
        for (int h = 0; h < n; h++) {
            Node header = nodes[h];
            if (header == null)
                continue;
            boolean[] body = null;
            Stack work = new Stack();
            for (int j = 0, m = header.getPredCount(); j < m; j++) {
                Node latch = header.getPred(j);
                if (!header.dominates(latch))
                    continue;
                if (body == null) {
                    body = new boolean[n];
                    body[h] = true;
                }
                if (!body[latch.getIndex()]) {
                    body[latch.getIndex()] = true;
                    work.push(latch);
                }
            }
            if (body == null)
                continue;
            while (!work.empty()) {
                Node node = (Node)work.pop();
                for (int j = 0, m = node.getPredCount(); j < m; j++) {
                    Node pred = node.getPred(j);
                    int index = pred.getIndex();
                    if (index >= 0 && !body[index]) {
                        body[index] = true;
                        work.push(pred);
                    }
                }
            }
            for (int i = 0; i < n; i++)
                if (body[i])
                    depth[i]++;
        }
        for (int i = 0; i < n; i++) {
            if (nodes[i] == null)
                continue;
            int weight = 1;
            for (int d = 0; d < depth[i] && d < MAX_LOOP_DEPTH; d++)
                weight *= LOOP_WEIGHT;
            nodes[i].computeWeight(weight, 1);
        }
    }

    public int countOps() {
        int count = 0;
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i] != null)
                count += nodes[i].countOps();
        return count;
    }

    //////////////////////////////////////////////////////////////////////////
    // SSA construction

    /**
     * Convert the flowgraph to static single assignment form: phis at the iterated dominance
     * frontiers of each variable's definitions, then renaming along the dominator tree.
     */
    public void convertToSSA() throws CompilationException {
        beginTimer("SSA conversion");
        try {
            initializeGraph();

            StableSet variables = new StableSet();
            for (int i = 0; i < nodes.length; i++)
                nodes[i].collectAssignableVariables(variables);

            startTimer("inserting phis");
            try {
                for (Enumeration e = variables.elements(); e.hasMoreElements();) {
                    AssignableVariable variable = (AssignableVariable)e.nextElement();
                    variable.insertPhis(new DominanceFrontierState(this));
                }
            }
            finally {
                endTimer("inserting phis");
            }

            startTimer("renaming");
            try {
                entry.renameVariables();
            }
            finally {
                endTimer("renaming");
            }

            for (Enumeration e = variables.elements(); e.hasMoreElements();)
                ((AssignableVariable)e.nextElement()).finishSSAConversion();
            state = 1;

            checkConsistency();
        }
        catch (CompilationException e) {
            if (printOnErrors)
                System.err.println("SSA conversion: " + e + " in " + this);
            throw e;
        }
        finally {
            endTimer("SSA conversion");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // types

    /**
     * Give every variable its type: the parameters theirs, every result the one its op computes,
     * in dominator order; deferred types are resolved at the end.
     */
    public void computeTypes() throws CompilationException {
        beginTimer("computing types");
        try {
            Vector deferred = new Vector();
            for (int i = 0; i < nodes.length; i++)
                if (nodes[i] != null)
                    nodes[i].computeInitialTypes(deferred);
            for (int i = 0; i < deferred.size(); i++) {
                Variable variable = (Variable)deferred.get(i);
                PotentialType type = variable.getPotentialType();
                if (type instanceof DeferredType && ((DeferredType)type).resolve() == null)
                    throw new VerificationException("type of " + variable
                                                    + " cannot be determined: " + type);
            }
        }
        finally {
            endTimer("computing types");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // storage

    public Frame getFrame() {
        return frame;
    }

    /** Setting the frame also refreshes the node weights the allocator relies on. */
    public void setFrame(Frame frame) {
        this.frame = frame;
        computeWeights();
    }

    /** Place each parameter where the frame's calling convention puts it. */
    public void allocateParameters() {
        for (int i = 0; i < parameters.length; i++) {
            Variable parameter = entry.getResult(i);
            parameter.setLocation(frame.getAllocationProxy(parameterTypes[i])
                                  .allocateParameter(frame));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // linearization and emission

    /** The node order for printing and emission; the dominator pre-order unless one was set. */
    public Linearization getLinearization() {
        if (linearization == null)
            setLinearization(new PreorderLinearization(this));
        return linearization;
    }

    /**
     * The order is walked once and kept, so that branches can ask for the next node at any time.
     */
    public void setLinearization(Linearization order) {
        Vector list = new Vector();
        for (Node node = order.getStart(); node != null; node = order.getNext(node))
            list.add(node);
        Node[] array = new Node[list.size()];
        list.copyInto(array);
        linearization = new FixedLinearization(this, array);
    }

    /** A linearization that answers from a fixed array. */
    private static final class FixedLinearization extends Linearization {
        private Node[] order;
        private Hashtable next = new Hashtable();

        FixedLinearization(Flowgraph flowgraph, Node[] order) {
            super(flowgraph);
            this.order = order;
            for (int i = 0; i + 1 < order.length; i++)
                next.put(order[i], order[i + 1]);
        }

        public Node getStart() {
            return order[0];
        }

        public Node getNext(Node node) {
            return (Node)next.get(node);
        }
    }

    public void emit(TargetMachine target) throws CompilationException {
        emit(target.newEmitter(this));
    }

    /** The entry with the parameter locations, every node in linearization order, the end. */
    public void emit(Emitter emitter) throws CompilationException {
        beginTimer("emitting");
        try {
            Location[] locations = new Location[parameters.length];
            for (int i = 0; i < parameters.length; i++)
                locations[i] = entry.getResult(i).getLocation();
            emitter.entry(name, locations);
            Linearization order = getLinearization();
            Node prev = null;
            for (Node node = order.getStart(); node != null; node = order.getNext(node)) {
                node.emit(emitter, prev);
                prev = node;
            }
            emitter.end();
        }
        finally {
            endTimer("emitting");
        }
    }

    public void printTo(PrintWriter stream) {
        Linearization order = getLinearization();
        for (Node node = order.getStart(); node != null; node = order.getNext(node))
            node.printTo(stream);
        stream.flush();
    }

    //////////////////////////////////////////////////////////////////////////
    // consistency

    public void checkConsistency() throws InconsistentFlowgraph {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i] != null)
                nodes[i].checkConsistency();
    }

    public void checkDominatorConsistency() throws InconsistentFlowgraph {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i] != null)
                nodes[i].checkDominatorConsistency();
    }

    //////////////////////////////////////////////////////////////////////////
    // timers and statistics

    /** Time memory allocation instead of elapsed time; called before any timer starts. */
    protected void timeMemory() {
        timers = new TimerTree(true);
    }

    public void beginTimer(String name) {
        timers.newTimer(name);
    }

    /** Like beginTimer, but a timer of the same name under the current one is reused. */
    public void startTimer(String name) {
        timers.startTimer(name);
    }

    public void endTimer(String name) {
        timers.pop(name);
    }

    public void endTimer() {
        timers.pop();
    }

    public void pauseTimers() {
        timers.pause();
    }

    public void restartTimers() {
        timers.restart();
    }

    public void recordCount(int count, String unit) {
        counters.add(unit, count);
    }

    /**
     * Print the timers, levels deep, with rates per unit of the named count when there is one,
     * then the counts.
     */
    public void printStatistics(PrintStream stream, int levels, String baseline) {
        Counter base = baseline == null ? null : counters.find(baseline);
        Counter[] baselines = base == null ? new Counter[0] : new Counter[] { base };
        timers.printHeader(stream, "", baselines);
        timers.print(stream, levels, "", baselines);
        counters.print(stream);
    }
}
