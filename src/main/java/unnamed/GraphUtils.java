/*
 * Default node and edge predicates for call graphs, plus an edge recorder that writes to a static
 * list shared across the process.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class GraphUtils {
    public static final List<String> edges = new ArrayList<>();

    public static boolean isRelevantNode(final CallGraphNode node) {
        // Relevant means the node's source entry is a SourceFileEntry; the root node, with its
        // null entry, is not.
        return node.getMethod().getSourceEntry(1) instanceof SourceFileEntry;
    }

    public static boolean isRelevantEdge(final CallGraphNode node, final CallSite site) {
        // The site must belong to this node, because getTargets returns null for unknown sites and
        // isEmpty would then throw.
        return !node.getTargets(site).isEmpty();
    }

    public static void recordEdge(final CallGraphNode node, final CallSite site) {
        final String file = ((SourceFileEntry) node.getMethod().getSourceEntry(1)).getUrl().getPath();
        // Records "path:line -> [targets]", using the node's ScriptIR to turn the instruction
        // index into a line.
        edges.add(file + ":" + ((ScriptIR) node.getIR()).getLineNumber(site.getInstructionIndex()) + " -> " + node.getTargets(site));
    }
}
