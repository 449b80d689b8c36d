/*
 * For each configured vulnerability, finds every dependency chain that runs from a top-level
 * dependency down to a dependency with the vulnerability's SHA-1. Vulnerabilities keep config
 * order and chains keep discovery order; a vulnerability with no match maps to an empty set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.whitesource.agent.api.model.DependencyInfo;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

@AllArgsConstructor
public class JavaScriptTraceCollector {
    private final ProjectInfo project;
    private final AnalysisVulnerabilityElements projectConfig;

    public Map<AnalysisLibVulnerability, Set<List<DependencyInfo>>> collect() {
        final Map<AnalysisLibVulnerability, Set<List<DependencyInfo>>> traces = new LinkedHashMap<>();
        for (final AnalysisLibVulnerability vulnerability : this.projectConfig.getVulnerabilities()) {
            final Set<List<DependencyInfo>> chains = new LinkedHashSet<>();
            this.project.dependencies.forEach(dependency -> collect(vulnerability.getSha1(), List.of(dependency), chains));
            traces.put(vulnerability, chains);
        }
        return traces;
    }

    /**
     * Depth-first search; for example app→a→lib with lib matching gives [app, a, lib]. A chain
     * stops at its first match, so matches below it are not added. Each step extends a copy, so
     * stored chains never change later.
     */
    private static void collect(final String sha1, final List<DependencyInfo> chain, final Set<List<DependencyInfo>> chains) {
        final DependencyInfo last = chain.get(chain.size() - 1);
        if (sha1.equals(last.getSha1())) {
            chains.add(chain);
            return;
        }
        for (final DependencyInfo child : last.getChildren()) {
            final List<DependencyInfo> next = new ArrayList<>(chain);
            next.add(child);
            collect(sha1, next, chains);
        }
    }
}
