/*
 * A call graph stored as a node list; iteration follows insertion order, and a node added twice
 * appears twice.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallGraph implements Iterable<CallGraphNode> {
    private final List<CallGraphNode> nodes = new ArrayList<>();

    public void add(final CallGraphNode node) {
        this.nodes.add(node);
    }

    @Override
    public Iterator<CallGraphNode> iterator() {
        return this.nodes.iterator();
    }
}
