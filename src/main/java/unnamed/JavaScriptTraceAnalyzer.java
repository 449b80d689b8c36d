/*
 * Finds which vulnerable elements of a Node.js project's dependencies can be reached from the
 * project's own code, in a rough pass and then a precise pass. resolveEntry and resolveEntryPath
 * gather the project's entry source files and write them to entries.json. prepareAnalysis extracts
 * the dot generator and fixes projectDir. startAnalysis then has analyzeVulnerability map each
 * vulnerable element to a file, run a node-based generator for a file-level dot graph, and cache
 * it per vulnerability and dependency trace. collectResults turns cached graphs into rough file
 * traces, and analyzeWithProgress searches a call graph for paths from the main file to each
 * resolved file, so the steps must run in this order.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.ImportException;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.InvocationType;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.call.graph.ast.reachability.Element;
import whitesource.analysis.call.graph.ast.reachability.Type;
import whitesource.analysis.utils.MessageCode;
import whitesource.analysis.utils.ViaLogger;
import whitesource.analysis.vulnerabilities.path.finder.LineNumberElement;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

public final class JavaScriptTraceAnalyzer extends AbstractTraceAnalyzer {
    /**
     * Parse error messages already logged, so each distinct message is logged once even when later
     * vulnerabilities see it again in the shared registry.
     */
    private final Set<String> reportedErrors = new HashSet<>();
    /**
     * Set in prepareAnalysis to the project directory, or to the parent when project.path names a
     * file. It is the root for rough graph classification, call graph building and invocation
     * paths.
     */
    private File projectDir;
    private final CallGraphBuilder callGraphBuilder;
    /**
     * Recreated by every startAnalysis call. It is keyed by vulnerability and then by dependency
     * trace list, and each value holds the dot text and the vulnerable files for that trace.
     */
    private TraceGraphCache traceCache;
    private static final GraphUtils graphUtils = new GraphUtils();
    /**
     * Keyed by the list of package descriptors, so traces whose descriptor lists are equal share
     * one generated dot file instead of rerunning the generator.
     */
    private final DotGraphCache dotGraphCache;
    /**
     * Filled by resolveEntry, written to entries.json by writeEntriesFile, and passed as the entry
     * set of every rough trace in collectResults.
     */
    private final List<Path> entryFiles;
    /**
     * Null until writeEntriesFile runs. startAnalysis copies it into dotGraphCache, and
     * generateDotGraph calls toString on it, so resolveEntryPath must run before any graph is
     * generated.
     */
    private Path entriesPath;
    /**
     * Folder where the generator resources were extracted. cleanUp deletes it unless
     * settings.keepTempFiles is set.
     */
    private Path generatorPath;
    /**
     * For each vulnerable element, the resolved file paths relative to the nearest node_modules
     * ancestor of the dependency's system path. Sets grow across traces and vulnerabilities and
     * are read by getResolvedFiles and buildResult.
     */
    private final Map<VulnerableElement,Set<String>> resolvedFiles = new HashMap<>();

    public JavaScriptTraceAnalyzer(final AnalyzerContext context) {
        super(context);
        this.entryFiles = new LinkedList<Path>();
        this.entriesPath = null;
        this.callGraphBuilder = new CallGraphBuilder(this.settings, null);
        this.dotGraphCache = new DotGraphCache();
    }

    /**
     * Builds the entry list for path s: the package's main file when valid, otherwise every
     * MAIN-extension source, plus every ADDITIONAL-extension source. An IOException from
     * findMainFile is only printed, which leaves mainFile null and takes the full listing path.
     * entryFiles is only appended to in this class, so repeated calls accumulate. An empty result
     * logs EUA250 and throws NoAnalysisFilesException, which SneakyThrows lets escape. The
     * returned path is s itself, not the main file.
     */
    @Override
    @SneakyThrows
    public final Path resolveEntry(final String s, final Map<Path, String> map, final EntryOptions options) {
        File mainFile = null;
        try {
            mainFile = findMainFile(s);
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        this.entryFiles.addAll(collectEntryFiles(s, mainFile));
        if (this.entryFiles.isEmpty()) {
            ViaLogger.getInstance().error(MessageCode.EUA250, s, "");
            throw new NoAnalysisFilesException("no files for analysis: " + s);
        }
        return new File(s).toPath();
    }

    private List<Path> collectEntryFiles(final String s, File mainFile) {
        final List<Path> list = new LinkedList<Path>();
        // When the main file is not valid, every source with a MAIN extension is listed instead of
        // the single file.
        if (!PackageFiles.isValidMainFile(mainFile)) {
            list.addAll(listSourceFiles(s, SourceExtensions.MAIN));
        }
        else {
            list.add(mainFile.toPath());
        }
        // Sources with ADDITIONAL extensions are added in both branches.
        list.addAll(listSourceFiles(s, SourceExtensions.ADDITIONAL));
        return list;
    }

    /**
     * Lists files with the given extensions recursively. A package.json path is first replaced by
     * its directory. Only the node_modules folder directly under that root is excluded, and the
     * test works on path components. For root /p, /p/node_modules/x/a.js is dropped, while
     * /p/lib/node_modules/y.js and /p/node_modules_extra/b.js are kept.
     */
    private static List<Path> listSourceFiles(final String s, final String[] array) {
        final List<Path> list = new LinkedList<Path>();
        File file = new File(s);
        if (isPackageJson(file)) {
            file = file.getParentFile();
        }
        for (final File file2 : FileUtils.listFiles(file, array, true)) {
            if (!file2.toPath().startsWith(Paths.get(file.getPath(), "node_modules"))) {
                list.add(file2.toPath());
            }
        }
        return list;
    }

    @Override
    @SneakyThrows
    protected final void cleanUp() {
        final Path path = this.generatorPath;
        if (!this.settings.keepTempFiles && path != null && path.toFile().exists()) {
            FileUtils.forceDelete(path.toFile());
        }
        super.cleanUp();
    }

    @Override
    protected final TraceInput prepareAnalysis(final ProjectInfo project, final String s, final File file, final RoughGraphParser parser, final Map<Path, String> map) {
        final ResourceExtractor extractor = new ResourceExtractor();
        final String workDir = this.settings.workDir;
        final String name = "JavaScriptDotGenerator";
        final Path value = extractor.extract(workDir, "js", "", workDir, resource -> resource.contains(name));
        this.generatorPath = value.resolve(name);
        final File projectDir = new File(project.path);
        // A manifest path such as /p/package.json becomes /p. A directory path is kept as it is.
        this.projectDir = (projectDir.isDirectory() ? projectDir : projectDir.getParentFile());
        return new JavaScriptTraceInput(new JavaScriptTraceCollector(project, this.projectConfig).collect());
    }

    @Override
    public final void startAnalysis(final AnalysisVulnerabilityElements analysisVulnerabilityElements, final Path path, final TraceInput input) {
        this.dotGraphCache.projectPath = Paths.get(this.projectDir.getPath());
        this.dotGraphCache.entriesPath = this.entriesPath;
        ScriptProjectContext.rootDir = this.projectDir;
        this.traceCache = new TraceGraphCache();
        final JavaScriptTraceInput traceInput = (JavaScriptTraceInput)input;
        traceInput.traces.forEach(this::analyzeVulnerability);
    }

    @Override
    protected final Path resolveEntryPath(final String s, final EntryOptions options, final Map<Path, String> map) {
        final Path entryPath = super.resolveEntryPath(s, options, map);
        if (!this.writeEntriesFile()) {
            return null;
        }
        return entryPath;
    }

    /**
     * Writes the entry files as a JSON array of path strings. Collecting into a set removes
     * duplicates and loses the list order. entriesPath is assigned before the write, so it points
     * at the target even when writing fails and false is returned.
     */
    private boolean writeEntriesFile() {
        this.entriesPath = Paths.get(this.settings.workDir, "entries.json");
        try {
            final String toJson = new Gson().toJson(this.entryFiles.stream().map(Path::toString).collect(Collectors.toSet()));
            TextFileWriter.write(toJson, this.entriesPath);
            return true;
        }
        catch (IOException ex) {
            ViaLogger.getInstance().error("Could not entry Files to file.");
        }
        return false;
    }

    /**
     * Handles each dependency trace of one vulnerability. It resolves the vulnerable files, gets a
     * dot graph, caches it, and merges its edges into roughEdges. failed becomes true if any trace
     * lacks a graph or has an unparsable one. After the loop, new parse errors from the shared
     * registry are logged once. A failure is reported when a trace failed or when the registry
     * holds any errors at all, including ones reported earlier.
     */
    private void analyzeVulnerability(final AnalysisLibVulnerability analysisLibVulnerability, final Set<List<DependencyInfo>> set) {
        boolean failed = false;
        for (final List<DependencyInfo> list : set) {
            // package traces that already have a graph are skipped
            if (this.traceCache.byVulnerability.containsKey(analysisLibVulnerability)
                    && this.traceCache.byVulnerability.get(analysisLibVulnerability).hasTrace(list)) {
                continue;
            }
            this.logger.safeLogInfo(list, "Generating rough graph for package trace", new DependencyInfoFormatter());
            final String vulnerability = analysisLibVulnerability.getVulnerability();
            this.logger.log("CVE: " + vulnerability);
            final String sha1 = analysisLibVulnerability.getSha1();
            final Set<File> vulnerableFiles = new HashSet<File>();
            // Keeps only the dependencies in this trace whose sha1 equals the vulnerable library's
            // sha1, skipping null sha1 values. A set is used because several trace entries can
            // share a system path.
            final Set<String> systemPaths = list.stream().filter(dependencyInfo -> dependencyInfo.getSha1() != null && dependencyInfo.getSha1().equals(sha1)).map(DependencyInfo::getSystemPath).collect(Collectors.toSet());
            // Every vulnerable element is tried against every matching system path. A miss only
            // marks the element unresolved and yields null, so the loop continues.
            for (final VulnerableElement vulnerableElement : analysisLibVulnerability.getElementsCopy()) {
                systemPaths.forEach(systemPath -> {
                    final String resolvedFile = this.resolveVulnerableFile(analysisLibVulnerability, systemPath, vulnerableElement);
                    if (resolvedFile != null) {
                        File file = new File(systemPath);
                        // Walks up to the nearest ancestor named node_modules, or stops at the
                        // filesystem root if there is none. For
                        // /p/node_modules/lodash/package.json this stops at /p/node_modules, and a
                        // resolved /p/node_modules/lodash/merge.js becomes lodash/merge.js.
                        while (!file.getName().equals("node_modules")) {
                            if (file.getParentFile() == null) {
                                break;
                            }
                            file = file.getParentFile();
                        }
                        final String relativePath = file.toPath().relativize(Paths.get(resolvedFile)).toString();
                        vulnerableFiles.add(new File(relativePath));
                        this.logger.log("resolved " + vulnerableElement.getElement() + " as " + relativePath);
                        if (relativePath != null) {
                            // The relative path is recorded under the element for buildResult and
                            // getResolvedFiles, whichever trace resolved it.
                            this.resolvedFiles.putIfAbsent(vulnerableElement, new HashSet<String>());
                            this.resolvedFiles.get(vulnerableElement).add(relativePath);
                        }
                    }
                });
            }
            this.logger.safeLogInfo("Vulnerability files:", vulnerableFiles);
            DotGraphResult graph;
            // With no resolved files the generator is not run. An empty digraph is cached instead,
            // so collectResults still sees the trace but finds no files on it.
            if (!vulnerableFiles.isEmpty()) {
                graph = this.generateDotGraph(list, vulnerableFiles);
            }
            else {
                this.logger.warn("Unable to resolve vulnerable element files for: " + vulnerability);
                graph = new DotGraphResult("digraph {}", Collections.emptySet());
            }
            // A null graph means generation failed through IO, a timeout or a nonzero exit. Such a
            // trace is not cached, so a later call for the same vulnerability tries it again.
            if (graph != null) {
                if (!this.traceCache.byVulnerability.containsKey(analysisLibVulnerability)) {
                    this.traceCache.byVulnerability.put(analysisLibVulnerability, new TraceGraphs());
                }
                this.traceCache.byVulnerability.get(analysisLibVulnerability).byTrace.put(list, graph);
                // A dot text that cannot be parsed stays cached but marks the vulnerability as
                // failed.
                failed |= !this.addRoughEdges(graph.dot);
                continue;
            }
            failed = true;
        }
        final boolean hasParseErrors = !ParseErrorRegistry.errors.keySet().isEmpty();
        if (hasParseErrors) {
            ParseErrorRegistry.errors.values().forEach(map -> {
                // Each registry value is a map of error collections. They are flattened, and
                // messages already reported are dropped.
                final Set<String> newErrors = map.values().stream().flatMap(Collection::stream).filter(error -> !this.reportedErrors.contains(error)).collect(Collectors.toSet());
                if (!newErrors.isEmpty()) {
                    this.logger.error(MessageCode.EUA560, "", analysisLibVulnerability.getSha1() + ":" + analysisLibVulnerability.getVulnerability());
                    this.logger.log("Parse errors: \n\t\t" + String.join("\n\t\t", newErrors));
                    this.reportedErrors.addAll(newErrors);
                }
            });
        }
        if (failed || hasParseErrors) {
            this.reportFailure(analysisLibVulnerability);
        }
    }

    /**
     * Parses dot text into a file-level graph. For every edge it records source file to target
     * file in the inherited roughEdges map and classifies both ends. Returns false, with nothing
     * added, when parsing throws ImportException.
     */
    private boolean addRoughEdges(final String s) {
        try {
            final RoughGraph graph = RoughGraphParser.parse(s);
            for (final DefaultEdge defaultEdge : graph.edgeSet()) {
                final RoughGraphNode source = graph.getEdgeSource(defaultEdge);
                final RoughGraphNode target = graph.getEdgeTarget(defaultEdge);
                this.roughEdges.putIfAbsent(source.getFilePath(), new HashSet<String>());
                this.roughEdges.get(source.getFilePath()).add(target.getFilePath());
                this.registerNode(source);
                this.registerNode(target);
            }
            return true;
        }
        catch (ImportException ex) {
            this.logger.error("Failed to add rough edges due to import exception: ", ex);
            return false;
        }
    }

    private void registerNode(final RoughGraphNode node) {
        // A node inside projectDir counts as APPLICATION and any other node as EXTENSION.
        // putIfAbsent keeps the first classification seen for a path.
        final InvocationType type = FileTraceResolver.isInProject(this.projectDir, new File(node.getFilePath())) ? InvocationType.APPLICATION : InvocationType.EXTENSION;
        this.invocationTypes.putIfAbsent(node.getFilePath(), type);
    }

    @Override
    protected final Collection<String> getResolvedFiles(final VulnerableElement vulnerableElement) {
        // An element never resolved gets a fresh empty set, which is not stored in resolvedFiles.
        return this.resolvedFiles.getOrDefault(vulnerableElement, new HashSet<String>());
    }

    /**
     * Reads the package descriptor of each dependency in the trace and drops unreadable ones. The
     * resulting ordered list is the cache key. On a miss it writes the descriptors to JSON and
     * runs node on run_main.js with the project, dot, log, error, packages and entries paths,
     * limited by settings.timeout. Returns the dot text with the given vulnerable files, or null
     * after an IOException, a timeout or a nonzero exit.
     */
    private DotGraphResult generateDotGraph(final List<DependencyInfo> list, final Set<File> set) {
        final List<Map<String, String>> descriptors = list.stream().map(dependencyInfo -> PackageFiles.readPackageDescriptor(dependencyInfo.getSystemPath())).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        try {
            final DotGraphCache dotGraphCache = this.dotGraphCache;
            Path value;
            if ((value = dotGraphCache.graphs.get(descriptors)) != null) {
                DotGraphCache.logger.log("Found cached dot graph for package trace: " + descriptors);
            }
            else {
                final DotGeneratorArgs args = new DotGeneratorArgs();
                args.projectPath = dotGraphCache.projectPath.toString();
                args.entriesPath = dotGraphCache.entriesPath.toString();
                // The output folder and every generated file share the name from currentName(), so
                // the dot, log, error and packages files of one run sit together.
                final String graphDir = PathStrings.ofPath(Paths.get(this.settings.workDir, dotGraphCache.currentName()));
                args.dotPath = Paths.get(graphDir, dotGraphCache.currentName() + ".dot").toString();
                args.logPath = Paths.get(graphDir, dotGraphCache.currentName() + "_js_dot_generator.log").toString();
                final Path packagesFile = Paths.get(graphDir, dotGraphCache.currentName() + ".json");
                TextFileWriter.write(new Gson().toJson(descriptors), packagesFile);
                args.packagesPath = packagesFile.toString();
                args.errorPath = Paths.get(graphDir, dotGraphCache.currentName() + "_js_dot_generator.err").toString();
                final List<String> list3 = new LinkedList<String>();
                list3.add("node");
                list3.add(PathStrings.ofPath(DotGraphCache.tools.getToolsDir().resolve("JavaScriptDotGenerator/run_main.js")));
                list3.add("--projectPath");
                list3.add(args.projectPath);
                list3.add("--dotPath");
                list3.add(args.dotPath);
                list3.add("--logPath");
                list3.add(args.logPath);
                list3.add("--errorPath");
                list3.add(args.errorPath);
                if (args.packagesPath != null) {
                    list3.add("--packagesPath");
                    list3.add(args.packagesPath);
                }
                if (args.entriesPath != null) {
                    list3.add("--entriesPath");
                    list3.add(args.entriesPath);
                }
                final String[] array = list3.toArray(new String[0]);
                DotGraphCache.logger.log("JS dot generator command: " + DotGraphCache.formatCommand(array));
                final ProcessRunner runner = new ProcessRunner(array);
                // A run that exceeds this timeout raises TimeoutException. It is logged with
                // EUA040 below and makes the method return null.
                runner.timeout = this.settings.timeout;
                final int exitCode = runner.run();
                DotGraphCache.logger.log("JS dot generator exit code: " + exitCode);
                if (exitCode != 0) {
                    throw new ProcessExecutionException(DotGraphCache.formatCommand(array), exitCode, "JS dot generator terminated with errors");
                }
                // Only successful runs are cached and counted, so a failed trace runs the
                // generator again next time.
                value = Paths.get(args.dotPath);
                dotGraphCache.graphs.put(descriptors, value);
                ++dotGraphCache.generatedCount;
            }
            // Cached and fresh results are both read from disk as UTF-8, so a cached dot file must
            // still exist when it is reused.
            final String fileToString = FileUtils.readFileToString(value.toFile(), StandardCharsets.UTF_8);
            this.logger.log("JS dot generation complete.");
            // On a cache hit the dot text is shared, but the vulnerable files are always the ones
            // passed for this trace.
            return new DotGraphResult(fileToString, set);
        }
        catch (IOException ex) {
            this.logger.error("IOException in JS dot generation.", ex);
        }
        catch (TimeoutException ex2) {
            this.logger.log(MessageCode.EUA040 + " timeout in JS dot generation.");
        }
        catch (ProcessExecutionException exActionGenerationFailed) {
            this.logger.error(exActionGenerationFailed.description, exActionGenerationFailed);
        }
        return null;
    }

    /**
     * Finds the file of one vulnerable element under a dependency's system path. The base is that
     * path, or its parent when it is a file such as package.json. The element's file location, if
     * any, is appended, and its file name is tried as written and then in lower case. For example,
     * base /p/node_modules/lodash, location lib and name merge.js give
     * /p/node_modules/lodash/lib/merge.js. When neither file exists, the vulnerability is marked
     * failed for this language, the element unresolved, and null is returned.
     */
    private String resolveVulnerableFile(final AnalysisLibVulnerability analysisLibVulnerability, final String pathname, final VulnerableElement vulnerableElement) {
        final AnalysisVulnerableJavaScriptElement analysisVulnerableJavaScriptElement = new AnalysisVulnerableJavaScriptElement(vulnerableElement.getElement(), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
        try {
            File parentFile = new File(pathname);
            String path = pathname;
            if (parentFile.isFile()) {
                parentFile = parentFile.getParentFile();
                path = PathStrings.ofFile(parentFile);
            }
            final String fileLocation = analysisVulnerableJavaScriptElement.getFileLocation();
            final String directory = PathStrings.ofPath(Paths.get(path, (fileLocation != null) ? fileLocation : ""));
            File file = new File(directory, analysisVulnerableJavaScriptElement.getFileName());
            if (!file.exists()) {
                file = new File(directory, analysisVulnerableJavaScriptElement.getFileName().toLowerCase());
            }
            if (!file.exists()) {
                throw new VulnerableFileNotFoundException("Vulnerable file not found in file system: " + file);
            }
            return PathStrings.ofFile(file);
        }
        catch (VulnerableFileNotFoundException exceptionVulnerableFileNotFound) {
            this.failures.markFailed(this.getLanguage(), analysisLibVulnerability);
            this.markElementUnresolved(analysisLibVulnerability, vulnerableElement);
            return null;
        }
    }

    @Override
    public final RoughAnalysisResult collectResults(final AnalysisVulnerabilityElements analysisVulnerabilityElements, final Path path, final AnalysisVulnerabilityElements analysisVulnerabilityElements2, final Set<String> set, final AnalysisVulnerabilityElements analysisVulnerabilityElements3) throws ImportException {
        final RoughAnalysisResult roughResult = new RoughAnalysisResult();
        for (final AnalysisLibVulnerability analysisLibVulnerability : analysisVulnerabilityElements3.getVulnerabilities()) {
            final Set<List<DependencyInfo>> infosPerSha1 = this.traceCache.byVulnerability.containsKey(analysisLibVulnerability)
                    ? this.traceCache.byVulnerability.get(analysisLibVulnerability).byTrace.keySet()
                    : Collections.emptySet();
            for (final List<DependencyInfo> list : infosPerSha1) {
                final String dot;
                if (this.traceCache.byVulnerability.containsKey(analysisLibVulnerability)) {
                    final TraceGraphs graphs = this.traceCache.byVulnerability.get(analysisLibVulnerability);
                    dot = graphs.hasTrace(list) ? graphs.byTrace.get(list).dot : null;
                }
                else {
                    dot = null;
                }
                final RoughGraph graph = RoughGraphParser.parse(dot);
                // An empty graph, such as the placeholder digraph for unresolved elements, is only
                // warned about. It then yields no trace files and is skipped below.
                if (graph.vertexSet().isEmpty()) {
                    this.logger.warn("Empty graph for package trace: " + list);
                }
                final Set<File> vulnerableFiles;
                if (this.traceCache.byVulnerability.containsKey(analysisLibVulnerability)) {
                    final TraceGraphs graphs = this.traceCache.byVulnerability.get(analysisLibVulnerability);
                    vulnerableFiles = graphs.hasTrace(list) ? graphs.byTrace.get(list).files : Collections.emptySet();
                }
                else {
                    vulnerableFiles = Collections.emptySet();
                }
                try {
                    // filled by the resolver with the files that lie on the trace
                    final Set<File> traceFiles = new HashSet<File>();
                    final Set<String> traceElements = new FileTraceResolver().collectTraceFiles(vulnerableFiles, traceFiles, graph, this.projectDir);
                    final List<DependencyInfo> list3 = list.stream().filter(dependencyInfo -> dependencyInfo.getSha1() != null).filter(dependencyInfo -> dependencyInfo.getSha1().equals(analysisLibVulnerability.getSha1())).collect(Collectors.toList());
                    // Keeps the trace only if a main file of its dependencies lies under the
                    // folder of a dependency whose sha1 matches the vulnerable library.
                    if (!containsDependency(this.resolveMainFiles(list), list3)) {
                        continue;
                    }
                    if (traceFiles.size() == 0) {
                        continue;
                    }
                    this.logger.safeLogInfo("Files in trace:", traceFiles);
                    // Every project entry file is given as the trace's entry set, not only the
                    // file the path starts from.
                    roughResult.addTrace(analysisLibVulnerability, this.entryFiles.stream().map(PathStrings::ofPath).collect(Collectors.toSet()), traceFiles.stream().map(File::getPath).collect(Collectors.toSet()), list);
                    roughResult.elementsByVulnerability.putIfAbsent(analysisLibVulnerability, new HashSet<String>());
                    roughResult.elementsByVulnerability.get(analysisLibVulnerability).addAll(traceElements);
                }
                catch (IOException ex) {
                    this.logger.log(MessageCode.EUA110 + ":  Analysis for CVE " + analysisLibVulnerability.getVulnerability() + " of " + analysisLibVulnerability.getArtifactId() + " failed.  Reason: " + ex.getMessage());
                    this.reportFailure(analysisLibVulnerability);
                }
            }
        }
        return roughResult;
    }

    /**
     * True when any file's path text starts with the parent folder of any listed system path. For
     * /p/node_modules/a/package.json the prefix is /p/node_modules/a. The test is a plain string
     * prefix on the path text.
     */
    private static boolean containsDependency(final Set<File> set, final List<DependencyInfo> list) {
        for (final DependencyInfo dependencyInfo : list) {
            final String parent = PathStrings.ofPath(Paths.get(dependencyInfo.getSystemPath()).getParent());
            for (final File file : set) {
                if (PathStrings.ofFile(file).startsWith(parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A package.json file is looked up through its folder, and a directory is used directly.
     * Anything else, including a missing path, gives null.
     */
    private static File findMainFile(final String pathname) throws IOException {
        final File file = new File(pathname);
        if (isPackageJson(file)) {
            return PackageFiles.findMainFile(file.getParentFile());
        }
        if (file.isDirectory()) {
            return PackageFiles.findMainFile(file);
        }
        return null;
    }

    /**
     * Matches existing files whose name ends with package.json.
     */
    private static boolean isPackageJson(final File file) {
        return file.isFile() && file.getName().endsWith("package.json");
    }

    /**
     * Maps each dependency to a file to compare in containsDependency. A non-JSON or missing
     * system path is used as it is. A JSON file is replaced by its package's main file, and is
     * skipped when there is none or when an IOException occurs, which is logged at debug level.
     */
    private Set<File> resolveMainFiles(final List<DependencyInfo> list) {
        final Set<File> set = new HashSet<File>();
        for (final DependencyInfo dependencyInfo : list) {
            final File file = new File(dependencyInfo.getSystemPath());
            if (!file.isFile() || !file.getName().endsWith(".json")) {
                set.add(file);
            }
            else {
                try {
                    final File mainFile = findMainFile(file.getParentFile().getCanonicalPath());
                    if (mainFile == null) {
                        continue;
                    }
                    set.add(mainFile);
                }
                catch (IOException ex) {
                    this.logger.debug(String.format("IOException: Couldn't get main file from %s. %s", file, ex));
                }
            }
        }
        return set;
    }

    @Override
    protected final AnalysisOutcome<GlobalAnalysisResult, Boolean> analyzeWithProgress(final AnalysisLibVulnerability analysisLibVulnerability, final int count, final float index, final RoughTrace trace) {
        this.progress.update(index / count * 100.0, this.getAnalyzerName());
        final GlobalAnalysisResult result = this.preciseAnalysis(analysisLibVulnerability, trace);
        return new AnalysisOutcome<GlobalAnalysisResult, Boolean>(result, result != null && result.hasTraces());
    }

    @SneakyThrows
    private GlobalAnalysisResult preciseAnalysis(final AnalysisLibVulnerability analysisLibVulnerability, final RoughTrace trace) {
        if (this.failedTraces.stream().anyMatch(failedTrace -> {
            if (failedTrace.getMainFile().equals(trace.getMainFile())) {
                // hasSimilarFiles measures overlap against its first set only, so both directions
                // are checked. A small trace inside a large failed one still counts as similar.
                return hasSimilarFiles(failedTrace.files, trace.files) || hasSimilarFiles(trace.files, failedTrace.files);
            }
            return false;
        })) {
            this.logger.log("Found similar trace that failed. Skipping trace.");
            throw new PreciseAnalysisException("Precise analysis stopped due to similar rough trace failure.");
        }
        final String mainFile = trace.getMainFile();
        this.logger.log("Current main :" + mainFile);
        try {
            final CallGraph callGraph = this.callGraphBuilder.build(this.projectDir.toString(), this.getLanguage(), analysisLibVulnerability, trace, new HashMap<>());
            if (callGraph != null) {
                final GlobalAnalysisResult result = this.buildResult(callGraph, analysisLibVulnerability, mainFile);
                if (result == null || !result.hasTraces()) {
                    this.reportEmptyCallGraph(callGraph);
                    if (this.callGraphBuilder.hadErrors) {
                        throw new PreciseAnalysisException("Callgraph built with errors, no traces found.");
                    }
                }
                return result;
            }
            this.recordFailure(trace, "callgraph is null.");
        }
        catch (InterruptedException | ExecutionException | TimeoutException exception) {
            this.recordFailure(trace, "Exception in precise analysis for " + mainFile + " : " + exception.getMessage());
        }
        return null;
    }

    private GlobalAnalysisResult buildResult(final CallGraph callGraph, final AnalysisLibVulnerability analysisLibVulnerability, final String pathname) {
        try {
            final GlobalAnalysisResult result = new GlobalAnalysisResult();
            final LineNumberElement source = new LineNumberElement(this.projectDir, new File(pathname), new HashSet<>(), 0, Integer.MAX_VALUE);
            for (final VulnerableElement vulnerableElement : analysisLibVulnerability.getElementsCopy()) {
                for (final String s : this.resolvedFiles.get(vulnerableElement)) {
                    final AnalysisVulnerableJavaScriptElement analysisVulnerableJavaScriptElement = new AnalysisVulnerableJavaScriptElement(vulnerableElement.getElement(), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
                    if (s != null) {
                        final LineNumberElement dest;
                        if (analysisVulnerableJavaScriptElement.hasLines()) {
                            dest = new LineNumberElement(this.projectDir, new File(s), Collections.singleton(analysisVulnerableJavaScriptElement.getElement()), analysisVulnerableJavaScriptElement.getStartLine(), analysisVulnerableJavaScriptElement.getEndLine());
                        }
                        else {
                            dest = new LineNumberElement(this.projectDir, new File(s), Collections.singleton(analysisVulnerableJavaScriptElement.getElement()), 0, 0);
                        }
                        this.logger.safeLogInfo("vulnerableElement:", analysisVulnerableJavaScriptElement);
                        this.logger.safeLogInfo("source:", source);
                        this.logger.safeLogInfo("dest:", dest);
                        // PathFinder.prepare is called with the destination's root and file name
                        // before the finder is built.
                        PathFinder.prepare(dest.getRootDir(), dest.getFileName());
                        final List<List<CallGraphNode>> paths = new PathFinder(source, dest, callGraph).findPaths();
                        List<List<CallGraphNode>> list;
                        // At most the first 10 paths are kept, so 25 found paths become 10.
                        // Putting them in a HashSet removes duplicates, and buildTraces then sees
                        // them in no set order.
                        if (paths.size() > 10) {
                            this.logger.log("PathFinder: found " + paths.size() + " paths. Taking first 10.");
                            list = paths.subList(0, 10);
                        }
                        else {
                            list = paths;
                        }
                        this.logger.log("PathFinder:" + list);
                        final Set<List<CallGraphNode>> set = Sets.newHashSet(list);
                        this.logger.log("precise traces:" + set);
                        final GlobalAnalysisResult traces = this.buildTraces(analysisLibVulnerability, analysisVulnerableJavaScriptElement, set);
                        result.appendResults(traces);
                    }
                }
            }
            return result;
        }
        catch (PreciseAnalysisException | URISyntaxException | IOException | CallGraphException ex) {
            this.logger.error("Failed to find trace: ", ex);
            return null;
        }
    }

    /**
     * Turns each call graph path into a list of code invocations for one vulnerable element. Nodes
     * whose text contains FakeRoot are dropped. Each node becomes an invocation at a line taken
     * from a call site, and repeated invocations within a path are skipped. A trace is kept only
     * if it is non-empty, its text contains the APPLICATION type name, and it is not already
     * stored on the element. The element is added under the library's sha1 even when no trace was
     * kept.
     */
    private GlobalAnalysisResult buildTraces(final AnalysisLibVulnerability analysisLibVulnerability, final AnalysisVulnerableJavaScriptElement analysisVulnerableJavaScriptElement, final Set<List<CallGraphNode>> set) {
        final GlobalAnalysisResult result = new GlobalAnalysisResult();
        for (final List<CallGraphNode> list : set) {
            final AnalysisVulnerabilityTrace analysisVulnerabilityTrace = new AnalysisVulnerabilityTrace(analysisLibVulnerability.getVulnerability());
            final List<CallGraphNode> list2 = list.stream().filter(entry -> !entry.toString().contains("FakeRoot")).collect(Collectors.toList());
            for (int i = 0; i < list2.size(); ++i) {
                final CallGraphNode now = list2.get(i);
                CallGraphNode previous = null;
                if (i > 0) {
                    previous = list2.get(i - 1);
                }
                int lineNumber = -1;
                if (previous != null) {
                    // For a node after the first, the line comes from the call site whose targets
                    // include the preceding node. The loop does not break, so the last such site
                    // wins. Integer.MAX_VALUE becomes -1. The nodejsModule body node named here
                    // keeps -1.
                    if (!now.toString().startsWith("Node: <Code body of function Lindex/nodejsModule>")) {
                        final Iterator<CallSite> iterator = now.iterateCallSites();
                        while (iterator.hasNext()) {
                            final CallSite site = iterator.next();
                            if (!now.getTargets(site).contains(previous)) {
                                continue;
                            }
                            final MethodIR ir = now.getIR();
                            if (!(ir instanceof ScriptIR)) {
                                continue;
                            }
                            final ScriptIR scriptIR = (ScriptIR)ir;
                            final int instructionIndex = ir.getCalls(site)[0].getInstructionIndex();
                            final int line = scriptIR.getLineNumber(instructionIndex);
                            lineNumber = ((line == Integer.MAX_VALUE) ? -1 : line);
                        }
                    }
                }
                else {
                    // the first node of a path takes the line of its first call site
                    final Iterator<CallSite> iterator = now.iterateCallSites();
                    if (iterator.hasNext()) {
                        final CallSite site = iterator.next();
                        final MethodIR ir = now.getIR();
                        if (ir instanceof ScriptIR) {
                            // A path's first node has no predecessor, so its first call site, if
                            // any, gives the line. A node without call sites keeps -1.
                            lineNumber = ((ScriptIR)ir).getLineNumber(ir.getCalls(site)[0].getInstructionIndex());
                        }
                    }
                }
                final AnalysisCodeInvocation invocation = this.createInvocation(lineNumber, now.getMethod().getSourceEntry(1));
                // Nodes whose method source entry is not a source file give no invocation and are
                // left out of the trace.
                if (invocation == null) {
                    continue;
                }
                if (analysisVulnerabilityTrace.getCodeInvocations().contains(invocation)) {
                    continue;
                }
                analysisVulnerabilityTrace.add(invocation);
            }
            if (analysisVulnerabilityTrace.getCodeInvocations().size() <= 0) {
                continue;
            }
            if (!analysisVulnerabilityTrace.toString().contains(InvocationType.APPLICATION.toString())) {
                continue;
            }
            if (analysisVulnerableJavaScriptElement.getVulnerableTraces().contains(analysisVulnerabilityTrace)) {
                continue;
            }
            analysisVulnerableJavaScriptElement.getVulnerableTraces().add(analysisVulnerabilityTrace);
        }
        result.add(analysisLibVulnerability.getSha1(), analysisVulnerableJavaScriptElement);
        return result;
    }

    @SneakyThrows
    private AnalysisCodeInvocation createInvocation(final int lineNumber, final ModuleEntry entry) {
        AnalysisCodeInvocation analysisCodeInvocation = null;
        if (entry instanceof SourceFileEntry) {
            final String file = ((SourceFileEntry)entry).getUrl().getFile();
            final URI projectUri = this.projectDir.getAbsoluteFile().toURI().normalize();
            final String path = projectUri.relativize(((SourceFileEntry)entry).getUrl().toURI()).getPath();
            InvocationType invocationType;
            if (path == null || path.contains("node_modules")) {
                invocationType = InvocationType.EXTENSION;
            }
            else {
                invocationType = InvocationType.APPLICATION;
            }
            String findMethodName = "Library method";
            try {
                findMethodName = findMethodName(file, lineNumber, projectUri.toString());
            }
            catch (Exception ex) {}
            String canonicalPath = "Library";
            try {
                canonicalPath = new File(file).getCanonicalPath();
            }
            catch (Exception ex2) {}
            analysisCodeInvocation = new AnalysisCodeInvocation(invocationType, findMethodName, canonicalPath, lineNumber);
        }
        return analysisCodeInvocation;
    }

    @SneakyThrows
    private static String findMethodName(final String pathname, final int lineNumber, final String projectUri) {
        final ElementFinder finder = new ElementFinder(String.valueOf(lineNumber), new File(pathname).getCanonicalPath(), Type.LINE, projectUri);
        try {
            final Element element = finder.find().iterator().next();
            if (element.getStartLine() == 0 && element.getEndLine() == 0) {
                return "_FILE_SCOPE_";
            }
            return element.Name;
        }
        catch (Exception ex) {
            return "";
        }
    }

    @SneakyThrows
    private void recordFailure(final RoughTrace trace, final String s) {
        this.failedTraces.add(trace);
        this.logger.log(s);
        throw new PreciseAnalysisException("Precise analysis failure.");
    }

    @Override
    public final boolean acceptsFile(final File file) {
        // Accepts a file whose name ends with package.json, or a directory holding a package.json.
        return file.getName().endsWith("package.json") || (file.isDirectory() && Paths.get(file.getPath(), "package.json").toFile().exists());
    }

    @Override
    protected final String getManifestName() {
        return "package.json";
    }

    private void reportFailure(final AnalysisLibVulnerability analysisLibVulnerability) {
        // Reports a FAILURE status for the library's sha1 and vulnerability under this analyzer's
        // language.
        AnalysisStatusReporter.report(analysisLibVulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, analysisLibVulnerability.getVulnerability(), this.getLanguage());
    }

    @Override
    protected final List<String> getEntryPaths(final DependencyInfo dependencyInfo) {
        // Each dependency has exactly one entry path, its system path.
        return Collections.singletonList(dependencyInfo.getSystemPath());
    }

    private static boolean hasSimilarFiles(final Set<String> set, final Set<String> set2) {
        // The share of the first set's entries that also appear in the second set must be at least
        // 0.6. Five files with 3 shared give 0.6 and match, while 2 shared give 0.4. An empty
        // first set divides 0 by 0 in float, giving NaN, so the test is false.
        return 0.6 <= (float) set.stream().filter(set2::contains).collect(Collectors.toList()).size() / set.size();
    }

    @Override
    protected final boolean acceptsEdge(final CallGraphNode node, final CallSite site) {
        // Edge and node selection and edge recording are delegated to the static GraphUtils
        // methods.
        return GraphUtils.isRelevantEdge(node, site);
    }

    @Override
    protected final boolean acceptsNode(final CallGraphNode node) {
        return GraphUtils.isRelevantNode(node);
    }

    @Override
    protected final void markEdge(final CallGraphNode node, final CallSite site) {
        GraphUtils.recordEdge(node, site);
    }

    @Override
    protected final PathFilter<String> createFilter() {
        // Keeps the inherited filter but switches its matcher to String.endsWith, so strings are
        // matched by suffix.
        final PathFilter<String> filter = super.createFilter();
        filter.matcher = String::endsWith;
        return filter;
    }
}
