/*
 * Maps each vulnerability to the DOT graph results recorded for its traces.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

public class TraceGraphCache {
    public final Map<AnalysisLibVulnerability, TraceGraphs> byVulnerability = new HashMap<>();
}
