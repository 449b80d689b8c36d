/*
 * A call-graph node for a function or module body, with a name, a module, a line span and an IR.
 * Call sites map to target node sets, both kept in insertion order.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CallGraphNode implements CallTargetProvider {
    private final String name;
    private final String module;
    private final int startLine;
    private final int endLine;
    private final MethodIR method;
    private final Map<CallSite, Set<CallGraphNode>> targets = new LinkedHashMap<>();

    /**
     * CallSite does not override equals, so every site object is a separate key even when two
     * share an instruction index.
     */
    public Set<CallGraphNode> addCallSite(final CallSite site) {
        final Set<CallGraphNode> set = new LinkedHashSet<>();
        this.targets.put(site, set);
        return set;
    }

    @Override
    public Set<CallGraphNode> getTargets(final CallSite site) {
        // Returns null for a site that was never added to this node.
        return this.targets.get(site);
    }

    public Iterator<CallSite> iterateCallSites() {
        return this.targets.keySet().iterator();
    }

    public MethodIR getIR() {
        return this.method;
    }

    @Override
    public String toString() {
        // A null module prints as "FakeRoot"; otherwise module app and name foo print as "Node:
        // <Code body of function Lapp/foo>".
        return this.module == null ? "FakeRoot" : "Node: <Code body of function L" + this.module + "/" + this.name + ">";
    }
}
