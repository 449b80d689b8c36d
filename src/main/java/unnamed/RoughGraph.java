/*
 * Directed graph of file nodes joined by plain edges; it rejects parallel edges but allows
 * self-loops.
 */
package unnamed;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class RoughGraph extends DefaultDirectedGraph<RoughGraphNode, DefaultEdge> {
    public RoughGraph() {
        super(DefaultEdge.class);
    }
}
