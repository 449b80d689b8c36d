/*
 * Runs a per-language trace analysis over a project and merges the results into one
 * GlobalAnalysisResult. analyze maps each dependency's entry paths to that dependency's SHA-1 and
 * resolves an entry path. It then builds the analysis input from the manifest, starts the
 * analysis, collects rough traces and runs a precise analysis on each trace. Subclasses supply
 * every language-specific step through the abstract hooks, and analyze calls them in that fixed
 * order. State is shared between steps: currentVulnerability is set per trace and read by
 * reportEmptyCallGraph, and cleanUp clears the static ParseErrorRegistry errors when the run ends.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.jgrapht.io.ImportException;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.InvocationType;
import whitesource.analysis.utils.ViaLogger;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

public abstract class AbstractTraceAnalyzer {
    protected final AnalyzerContext.Settings settings;
    protected final AnalysisVulnerabilityElements projectConfig;
    protected final ProjectInfo project;
    protected final ViaLogger logger = ViaLogger.getInstance();
    protected final List<RoughTrace> failedTraces = new ArrayList<>();
    /**
     * Maps a rough-graph source to the targets it reaches; in this class it is read only by
     * reportEmptyCallGraph, which lists the edges that end in files missing from the call graph.
     */
    protected final Map<String, Set<String>> roughEdges = new HashMap<>();
    /**
     * Invocation type per rough-graph node, printed next to each rough edge; a node with no entry
     * prints as null.
     */
    protected final Map<String, InvocationType> invocationTypes = new HashMap<>();
    protected final Failures failures = new Failures();
    protected final Progress progress = new Progress();
    /**
     * Set by analyze before each trace is analyzed, so reportEmptyCallGraph has a vulnerability
     * only while analyze runs; called earlier, it dereferences null.
     */
    private AnalysisLibVulnerability currentVulnerability;

    protected AbstractTraceAnalyzer(final AnalyzerContext context) {
        this.settings = context.settings;
        this.projectConfig = context.projectConfig;
        this.project = context.project;
    }

    public GlobalAnalysisResult analyze() throws ImportException, NoAnalysisFilesException {
        final GlobalAnalysisResult result = new GlobalAnalysisResult();
        try {
            final Map<Path, String> sha1ByPath = new HashMap<>();
            // Walks every top-level dependency and its children; when two dependencies list the
            // same path, put keeps the SHA-1 of the one visited last.
            this.project.dependencies.forEach(dependency -> this.collectEntryPaths(dependency, sha1ByPath));
            final Path entry = this.resolveEntryPath(this.project.path, new EntryOptions(), sha1ByPath);
            // No resolvable entry means no analysis: an empty result is returned, and cleanUp
            // still runs through the finally block.
            if (entry == null) {
                return result;
            }
            final File path = new File(this.project.path);
            // The manifest is looked for inside the project path if it is a directory, otherwise
            // beside it; for example /app/index.js gives /app plus getManifestName().
            final File manifest = new File(path.isDirectory() ? path : path.getParentFile(), this.getManifestName());
            final TraceInput input = this.prepareAnalysis(this.project, this.project.path, manifest, new RoughGraphParser(), sha1ByPath);
            this.startAnalysis(this.projectConfig, entry, input);
            // projectConfig fills all three element arguments; the SHA-1 set holds the distinct
            // map values, so a dependency with several entry paths counts once.
            final List<RoughTrace> traces = this.collectResults(this.projectConfig, entry, this.projectConfig, new HashSet<>(sha1ByPath.values()), this.projectConfig).traces;
            for (int i = 0; i < traces.size(); i++) {
                this.currentVulnerability = traces.get(i).vulnerability;
                try {
                    // Progress index is 1-based, so three traces report 1, 2 and 3 of 3.
                    final AnalysisOutcome<GlobalAnalysisResult, Boolean> outcome = this.analyzeWithProgress(this.currentVulnerability, traces.size(), i + 1, traces.get(i));
                    // An outcome whose success flag is false adds nothing; the flag is unboxed, so
                    // a null flag throws.
                    if (outcome.getSuccess()) {
                        result.appendResults(outcome.getResult());
                    }
                } catch (final PreciseAnalysisException ex) {
                    this.logger.error("Precise analysis of " + traces.get(i).getMainFile() + " failed: ", ex);
                }
            }
            return result;
        } finally {
            // Runs on every exit, including the early return and thrown exceptions, so errors from
            // one run do not carry into the next.
            this.cleanUp();
        }
    }

    /**
     * Recurses depth-first through the children, giving every entry path in the subtree the SHA-1
     * of the dependency that lists it.
     */
    private void collectEntryPaths(final DependencyInfo dependency, final Map<Path, String> sha1ByPath) {
        this.getEntryPaths(dependency).forEach(path -> sha1ByPath.put(Paths.get(path), dependency.getSha1()));
        dependency.getChildren().forEach(child -> this.collectEntryPaths(child, sha1ByPath));
    }

    public abstract boolean acceptsFile(File file);

    public abstract Path resolveEntry(String path, Map<Path, String> sha1ByPath, EntryOptions options);

    /**
     * Only reorders the arguments for resolveEntry, so a subclass can change entry resolution here
     * without touching analyze.
     */
    protected Path resolveEntryPath(final String path, final EntryOptions options, final Map<Path, String> sha1ByPath) {
        return this.resolveEntry(path, sha1ByPath, options);
    }

    protected abstract String getManifestName();

    protected abstract List<String> getEntryPaths(DependencyInfo dependency);

    protected abstract TraceInput prepareAnalysis(ProjectInfo project, String path, File manifest, RoughGraphParser parser, Map<Path, String> sha1ByPath);

    public abstract void startAnalysis(AnalysisVulnerabilityElements elements, Path entry, TraceInput input);

    public abstract RoughAnalysisResult collectResults(AnalysisVulnerabilityElements elements, Path entry, AnalysisVulnerabilityElements analyzed, Set<String> sha1s, AnalysisVulnerabilityElements reported) throws ImportException;

    protected abstract AnalysisOutcome<GlobalAnalysisResult, Boolean> analyzeWithProgress(AnalysisLibVulnerability vulnerability, int count, float index, RoughTrace trace) throws PreciseAnalysisException;

    protected abstract Collection<String> getResolvedFiles(VulnerableElement element);

    protected abstract boolean acceptsNode(CallGraphNode node);

    protected abstract boolean acceptsEdge(CallGraphNode node, CallSite site);

    protected abstract void markEdge(CallGraphNode node, CallSite site);

    protected void cleanUp() {
        ParseErrorRegistry.errors.clear();
    }

    /**
     * The default matcher needs exact string equality; reportEmptyCallGraph uses whichever matcher
     * an override returns, so a looser match changes which elements it reports.
     */
    protected PathFilter<String> createFilter() {
        final PathFilter<String> filter = new PathFilter<>();
        filter.matcher = String::equals;
        return filter;
    }

    /**
     * Removes the element from the vulnerability's own element list, so every later step that
     * reads that list no longer sees it.
     */
    protected void markElementUnresolved(final AnalysisLibVulnerability vulnerability, final VulnerableElement element) {
        this.logger.warn("Unresolved element " + element.getElement() + " of " + vulnerability.getVulnerability());
        vulnerability.getElements().remove(element);
    }

    /**
     * Diagnostic for a call graph with no trace. It first gathers the files of accepted nodes and
     * records their accepted edges into GraphUtils.edges, then logs the rough edges into the files
     * of each element that is absent from the graph.
     */
    protected void reportEmptyCallGraph(final CallGraph callGraph) {
        // The edge list is static, so it is cleared first to make the logged list hold only this
        // graph's edges.
        GraphUtils.edges.clear();
        final Set<String> files = new HashSet<>();
        for (final CallGraphNode node : callGraph) {
            if (this.acceptsNode(node)) {
                // acceptsNode must accept only nodes whose source entry is a SourceFileEntry, or
                // this cast throws.
                files.add(((SourceFileEntry) node.getMethod().getSourceEntry(1)).getUrl().getPath());
                node.iterateCallSites().forEachRemaining(site -> {
                    if (this.acceptsEdge(node, site)) {
                        this.markEdge(node, site);
                    }
                });
            }
        }
        this.logger.log("No trace in the call graph; its edges: " + GraphUtils.edges);
        final BiPredicate<String, String> matcher = this.createFilter().matcher;
        for (final VulnerableElement element : this.currentVulnerability.getElementsCopy()) {
            final Collection<String> resolved = this.getResolvedFiles(element);
            // An element is reported when none of its resolved files matches a graph file; for
            // example, resolved {/a/lib.js} against graph files {/a/app.js} fails the default
            // equality and is reported.
            if (resolved.stream().noneMatch(file -> files.stream().anyMatch(graphFile -> matcher.test(graphFile, file)))) {
                // Each rough edge whose target matches a resolved file is formatted as "source
                // (type) -> target (type)".
                final List<String> edgesInto = this.roughEdges.entrySet().stream()
                        .flatMap(edge -> edge.getValue().stream().filter(target -> resolved.stream().anyMatch(file -> matcher.test(target, file)))
                                .map(target -> edge.getKey() + " (" + this.invocationTypes.get(edge.getKey()) + ") -> " + target + " (" + this.invocationTypes.get(target) + ")"))
                        .collect(Collectors.toList());
                this.logger.warn(element.getElement() + " is in no file of the call graph; rough edges into it: " + edgesInto);
            }
        }
    }

    protected String getAnalyzerName() {
        return this.getClass().getSimpleName();
    }

    protected String getLanguage() {
        // The language comes from the class's simple name, so JavaScriptTraceAnalyzer gives
        // JavaScript; a name without the suffix is returned whole.
        return this.getAnalyzerName().replace("TraceAnalyzer", "");
    }

    /**
     * Failed vulnerabilities grouped by language; the TreeMap and TreeSet keep the output sorted
     * and drop duplicate "sha1:vulnerability" entries.
     */
    public static final class Failures {
        public final Map<String, Set<String>> byLanguage = new TreeMap<>();

        public void markFailed(final String language, final AnalysisLibVulnerability vulnerability) {
            this.byLanguage.computeIfAbsent(language, key -> new TreeSet<>()).add(vulnerability.getSha1() + ":" + vulnerability.getVulnerability());
        }
    }

    public static final class Progress {
        public void update(final double percent, final String name) {
            // The percentage is printed with no decimals, so 42.6 logs as "name: 43% done".
            ViaLogger.getInstance().log(String.format("%s: %.0f%% done", name, percent));
        }
    }
}
