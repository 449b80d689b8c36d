/*
 * Carries, for each library vulnerability, the set of dependency chains that reach it, to be
 * passed on as a TraceInput.
 */
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.whitesource.agent.api.model.DependencyInfo;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

@AllArgsConstructor
public class JavaScriptTraceInput implements TraceInput {
    /**
     * The reference is final, but the map itself stays mutable.
     */
    public final Map<AnalysisLibVulnerability, Set<List<DependencyInfo>>> traces;
}
