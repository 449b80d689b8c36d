/*
 * Stores one DOT graph result per dependency chain; the keys use list equality, so the order of
 * the chain matters.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.whitesource.agent.api.model.DependencyInfo;

public class TraceGraphs {
    public final Map<List<DependencyInfo>, DotGraphResult> byTrace = new HashMap<>();

    public boolean hasTrace(final List<DependencyInfo> trace) {
        return this.byTrace.containsKey(trace);
    }
}
