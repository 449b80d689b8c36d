/*
 * Accumulates rough traces, together with a map from each vulnerability to its set of element
 * strings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.agent.api.model.DependencyInfo;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

public class RoughAnalysisResult {
    public final Map<AnalysisLibVulnerability, Set<String>> elementsByVulnerability = new HashMap<>();
    public final List<RoughTrace> traces = new ArrayList<>();

    public void addTrace(final AnalysisLibVulnerability vulnerability, final Set<String> entryFiles, final Set<String> traceFiles, final List<DependencyInfo> dependencies) {
        // Adds one trace per entry file that also appears among the trace files, and all of them
        // share the same file set. Entries {a, b} against trace files {a, c} give one trace, for
        // a.
        entryFiles.stream().filter(traceFiles::contains).forEach(entry -> this.traces.add(new RoughTrace(entry, traceFiles, vulnerability, dependencies)));
    }
}
