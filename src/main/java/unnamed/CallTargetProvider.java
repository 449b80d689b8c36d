/*
 * Looks up the nodes a call site may reach; CallGraphNode implements it.
 */
package unnamed;

import java.util.Set;

public interface CallTargetProvider {
    Set<CallGraphNode> getTargets(CallSite site);
}
