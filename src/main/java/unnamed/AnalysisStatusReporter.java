/*
 * Collects vulnerability statuses in one static, process-wide list that Main prints as "statuses";
 * each report call appends an entry without deduplication.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

public final class AnalysisStatusReporter {
    public static final List<VulnerabilityAnalysisResult> results = new ArrayList<>();

    private AnalysisStatusReporter() {
    }

    public static void report(final String sha1, final VulnerabilityAnalysisResult.Status status, final String vulnerability, final String language) {
        // Appends to a plain ArrayList, so concurrent callers need outside synchronization.
        results.add(new VulnerabilityAnalysisResult(sha1, status, vulnerability, language));
    }
}
