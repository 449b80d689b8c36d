/*
 * Builds a rough graph from DOT text, creating one node per DOT vertex id and one plain edge per
 * DOT edge.
 */
package unnamed;

import java.io.StringReader;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.DOTImporter;
import org.jgrapht.io.ImportException;

public class RoughGraphParser {
    public static RoughGraph parse(final String dot) throws ImportException {
        final RoughGraph graph = new RoughGraph();
        // Null or blank text gives an empty graph instead of an import error.
        if (dot != null && !dot.isBlank()) {
            new DOTImporter<RoughGraphNode, DefaultEdge>((id, attributes) -> new RoughGraphNode(id), (from, to, label, attributes) -> new DefaultEdge()).importGraph(graph, new StringReader(dot));
        }
        return graph;
    }
}
