/*
 * Tests the rough phase, which finds the files that link the app's entry to the vulnerable file,
 * and how its failures are reported. The first test drives the steps by hand: resolve entries,
 * prepare and start the analysis, then collect results. It expects a single trace starting at the
 * app's index.js that covers that file and the tiny-parse index and parser. The second mixes an
 * element whose file is missing with a valid one and expects the valid one to still yield traces.
 * The third breaks the rough graph in three ways and expects exactly one FAILURE status.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

class RoughPhaseTest {
    @TempDir
    Path work;

    @Test
    void exampleTraceRunsFromTheAppIntoTheVulnerableFile() throws Exception {
        final AnalyzerContext context = ExampleRequest.load(ExampleRequest.APP, this.work, ExampleRequest.UNSAFE_PARSE);
        final JavaScriptTraceAnalyzer analyzer = new JavaScriptTraceAnalyzer(context);
        final Path entry = analyzer.resolveEntryPath(context.project.path, new EntryOptions(), Map.of());
        analyzer.startAnalysis(context.projectConfig, entry, analyzer.prepareAnalysis(context.project, context.project.path, null, new RoughGraphParser(), Map.of()));
        // Only the traces in the collected result are checked.
        final List<RoughTrace> traces = analyzer.collectResults(context.projectConfig, entry, context.projectConfig, Set.of(), context.projectConfig).traces;
        final Path tinyParse = ExampleRequest.APP.resolve("node_modules/tiny-parse");
        assertEquals(List.of(ExampleRequest.APP.resolve("index.js").toString()), traces.stream().map(RoughTrace::getMainFile).collect(Collectors.toList()));
        assertEquals(Set.of(ExampleRequest.APP.resolve("index.js").toString(), tinyParse.resolve("index.js").toString(), tinyParse.resolve("lib/parser.js").toString()), traces.get(0).files);
    }

    @Test
    void elementWhoseFileThePackageLacksFailsAndTheOthersGoOn() throws Exception {
        final AnalyzerContext context = ExampleRequest.load(ExampleRequest.APP, this.work, "{ \"element\": \"lib/missing.js:run\" }, " + ExampleRequest.UNSAFE_PARSE);
        final JavaScriptTraceAnalyzer analyzer = new JavaScriptTraceAnalyzer(context);
        assertTrue(analyzer.analyze().hasTraces());
        // The missing element is recorded as a JavaScript failure under the dependency hash joined
        // to the vulnerability id, and it is removed from the config, so only unsafeParse remains.
        assertEquals(Set.of(ExampleRequest.SHA1 + ":CVE-0000-0001"), analyzer.failures.byLanguage.get("JavaScript"));
        assertEquals(List.of("lib/parser.js:unsafeParse"), context.projectConfig.getVulnerabilities().get(0).getElementsCopy().stream().map(VulnerableElement::getElement).collect(Collectors.toList()));
    }

    @ParameterizedTest
    @ValueSource(strings = { "timeout", "generator", "package.json" })
    void failedRoughGraphGivesFailureStatus(final String fault) throws Exception {
        final Path app = this.work.resolve("app");
        // The app is copied so the faults can alter it without touching the shared example.
        FileUtils.copyDirectory(new File("example/app"), app.toFile());
        final AnalyzerContext context = ExampleRequest.load(app, this.work, ExampleRequest.UNSAFE_PARSE);
        // "timeout" sets the time limit to 0 seconds, "generator" creates a directory at
        // dot_graph_0/dot_graph_0.dot in the work directory, and the default case replaces a
        // library manifest with truncated JSON.
        switch (fault) {
            case "timeout" -> context.settings.timeout = 0;
            case "generator" -> Files.createDirectories(this.work.resolve("dot_graph_0/dot_graph_0.dot"));
            default -> Files.writeString(app.resolve("node_modules/tiny-parse/package.json"), "{ \"name\": ");
        }
        // The status list is static and shared between runs, so it is cleared to count only this
        // run's result.
        AnalysisStatusReporter.results.clear();
        new JavaScriptTraceAnalyzer(context).analyze();
        assertEquals(List.of(VulnerabilityAnalysisResult.Status.FAILURE), AnalysisStatusReporter.results.stream().map(VulnerabilityAnalysisResult::getStatus).collect(Collectors.toList()));
    }
}
