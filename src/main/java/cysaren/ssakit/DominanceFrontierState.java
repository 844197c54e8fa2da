package cysaren.ssakit;

import cysaren.util.Vector;

/**
 * Working state for placing the phis of one variable: the "bank" of nodes still to be processed,
 * kept in buckets by dominator-tree level and handed out deepest first, the visited marks, and the
 * iterated dominance frontier found so far.
 */
class DominanceFrontierState {

    private Flowgraph flowgraph;
    private boolean[] visited;
    private boolean[] inFrontier;
    private boolean[] inBank;
    private Vector[] bank;
    private Vector frontier = new Vector();

    /** The deepest level that may still hold bank nodes. */
    private int currentLevel;

    DominanceFrontierState(Flowgraph flowgraph) {
        this.flowgraph = flowgraph;
        int n = flowgraph.getNodeCount();
        visited = new boolean[n];
        inFrontier = new boolean[n];
        inBank = new boolean[n];
        int levels = flowgraph.getTreeLevels();
        bank = new Vector[levels];
        for (int i = 0; i < levels; i++)
            bank[i] = new Vector();
        currentLevel = levels - 1;
    }

    void visit(int nodeIndex) {
        visited[nodeIndex] = true;
    }

    boolean wasVisited(Node node) {
        return visited[node.getIndex()];
    }

    /** The depth of the node in the dominator tree; the entry is at level 0. */
    int getLevel(Node node) {
        return flowgraph.getLevel(node);
    }

    boolean frontierContains(Node node) {
        return inFrontier[node.getIndex()];
    }

    void addToFrontier(Node node) {
        inFrontier[node.getIndex()] = true;
        frontier.add(node);
    }

    /** A node enters the bank once at most; null and unreachable nodes are ignored. */
    void maybeInsertNodeInBank(Node node) {
        if (node == null || !node.isReachable() || inBank[node.getIndex()])
            return;
        inBank[node.getIndex()] = true;
        int level = getLevel(node);
        bank[level].add(node);
        if (level > currentLevel)
            currentLevel = level;
    }

    /** The next bank node from the deepest level that has one, or null when the bank is empty. */
    Node getNextBankNode() {
        while (currentLevel >= 0) {
            Vector nodes = bank[currentLevel];
            if (!nodes.isEmpty())
                return (Node)nodes.removeLast();
            currentLevel--;
        }
        return null;
    }

    Vector getFrontier() {
        return frontier;
    }
}
