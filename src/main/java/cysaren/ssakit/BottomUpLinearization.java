package cysaren.ssakit;

import java.util.Hashtable;

import cysaren.util.Vector;

/**
 * Bottom-up chain layout: edges are taken heaviest first, and an edge joins the chain ending at
 * its source to the chain starting at its target, so that the target falls through. Chains are
 * then placed starting with the entry's, each followed by the chains its nodes branch to. The exit
 * node comes last.
 *
 * <p>Among edges of equal weight a goto comes first, then an else edge, then the rest, so gotos
 * and else branches fall through where they can.
 */
public class BottomUpLinearization extends Linearization {

    private Hashtable next = new Hashtable();

    public BottomUpLinearization(Flowgraph flowgraph) {
        super(flowgraph);
        int n = flowgraph.getNodeCount();
        Node[] chainNext = new Node[n];
        Node[] chainPrev = new Node[n];
        int[] chain = new int[n];
        for (int i = 0; i < n; i++)
            chain[i] = i;

        // the edges, heaviest first
        Vector edges = new Vector();
        for (int i = 0; i < n; i++) {
            Node node = flowgraph.getNode(i);
            if (node == null)
                continue;
            for (int j = 0, m = node.getSuccCount(); j < m; j++) {
                Node succ = node.getSucc(j);
                if (succ instanceof ExitNode)
                    continue;
                edges.add(new Edge(node, succ, rank(node, j)));
            }
        }
        Edge[] sorted = new Edge[edges.size()];
        edges.copyInto(sorted);
        sort(sorted);

        Node entry = flowgraph.getEntryNode();
        for (int k = 0; k < sorted.length; k++) {
            Edge edge = sorted[k];
            int from = edge.from.getIndex();
            int to = edge.to.getIndex();
            if (chainNext[from] != null || chainPrev[to] != null
                || chain[from] == chain[to] || edge.to == entry)
                continue;
            chainNext[from] = edge.to;
            chainPrev[to] = edge.from;
            for (Node node = edge.to; node != null; node = chainNext[node.getIndex()])
                chain[node.getIndex()] = chain[from];
        }

        // place the chains
        Vector order = new Vector();
        boolean[] placed = new boolean[n];
        placeChain(entry, chainNext, chainPrev, placed, order);
        for (int k = 0; k < order.size(); k++) {
            Node node = (Node)order.get(k);
            for (int j = 0, m = node.getSuccCount(); j < m; j++) {
                Node succ = node.getSucc(j);
                if (!(succ instanceof ExitNode) && !placed[succ.getIndex()])
                    placeChain(succ, chainNext, chainPrev, placed, order);
            }
        }
        Node exit = flowgraph.getExitNode();
        if (exit.isReachable())
            order.add(exit);

        for (int k = 0; k + 1 < order.size(); k++)
            next.put(order.get(k), order.get(k + 1));
    }

    /** Place the whole chain that node is in, from its head. */
    private static void placeChain(Node node, Node[] chainNext, Node[] chainPrev,
                                   boolean[] placed, Vector order)
    {
        Node head = node;
        while (chainPrev[head.getIndex()] != null)
            head = chainPrev[head.getIndex()];
        for (Node n = head; n != null; n = chainNext[n.getIndex()]) {
            placed[n.getIndex()] = true;
            order.add(n);
        }
    }

    /** A goto edge is preferred (0), then an else edge (1), then any other (2). */
    private static int rank(Node node, int succIndex) {
        if (node.getSuccCount() == 1)
            return 0;
        if (node instanceof Block && ((Block)node).getBranch() instanceof IfThenElse
            && succIndex == 1)
            return 1;
        return 2;
    }

    private static final class Edge {
        Node from, to;
        long weight;
        int rank;

        Edge(Node from, Node to, int rank) {
            this.from = from;
            this.to = to;
            this.rank = rank;
            // the entry edge is taken first, so the start block follows the entry
            if (from instanceof EntryNode)
                weight = Long.MAX_VALUE;
            else
                weight = Math.max(0, Math.min(from.getWeight(), to.getWeight()));
        }

        /** Heavier first, then by rank, then by source index. */
        boolean before(Edge other) {
            if (weight != other.weight)
                return weight > other.weight;
            if (rank != other.rank)
                return rank < other.rank;
            return from.getIndex() < other.from.getIndex();
        }
    }

    /** Insertion sort; stable, which keeps equal edges in index order. */
    private static void sort(Edge[] edges) {
        for (int i = 1; i < edges.length; i++) {
            Edge edge = edges[i];
            int j = i - 1;
            while (j >= 0 && edge.before(edges[j])) {
                edges[j + 1] = edges[j];
                j--;
            }
            edges[j + 1] = edge;
        }
    }

    public Node getNext(Node node) {
        return (Node)next.get(node);
    }
}
