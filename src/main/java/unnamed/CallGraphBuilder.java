/*
 * Builds a JavaScript call graph from a rough trace's files with the Rhino parser, under a time
 * limit. The public build runs the private build on the executor and waits at most
 * settings.timeout seconds. The private build makes one module-body node per file and one node per
 * function, and gives each call expression its own call site. Target resolution waits until every
 * file is parsed, so calls and require imports can link across files. A root node's single call
 * site then points at the main file's module body.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.StringLiteral;
import whitesource.analysis.utils.ViaLogger;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

public class CallGraphBuilder {
    private final AnalyzerContext.Settings settings;
    private final ExecutorService executor;
    /**
     * Set when any file fails to parse and never reset here, so it stays true for later builds on
     * the same instance.
     */
    public boolean hadErrors;

    public CallGraphBuilder(final AnalyzerContext.Settings settings, final ExecutorService executor) {
        this.settings = settings;
        // The default executor has one daemon thread, so builds run one at a time and a stuck
        // build does not keep the JVM alive.
        this.executor = executor != null ? executor : Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
    }

    public CallGraph build(final String projectDir, final String language, final AnalysisLibVulnerability vulnerability, final RoughTrace trace, final Map<String, String> options) throws InterruptedException, ExecutionException, TimeoutException {
        final Future<CallGraph> future = this.executor.submit(() -> this.build(trace));
        try {
            // A build slower than the timeout makes get throw TimeoutException; cancel(true) in
            // finally then interrupts the worker, and after a normal finish it has no effect.
            return future.get(this.settings.timeout, TimeUnit.SECONDS);
        } finally {
            future.cancel(true);
        }
    }

    private CallGraph build(final RoughTrace trace) throws Exception {
        final CallGraph graph = new CallGraph();
        // The root node has a null module, so it prints as "FakeRoot", and its MethodIR has no
        // source entry.
        final CallGraphNode root = new CallGraphNode("FakeRoot", null, 0, 0, new MethodIR(null));
        graph.add(root);
        // Keyed by the file string exactly as given in trace.files; the main-file and require
        // lookups hit only when they produce the same string form.
        final Map<String, CallGraphNode> modules = new HashMap<>();
        // A multimap keeps every function sharing a name, so a call by that name links to all of
        // them across files.
        final Multimap<String, CallGraphNode> functions = ArrayListMultimap.create();
        final List<Callable<Boolean>> calls = new ArrayList<>();
        for (final String file : trace.files) {
            final AstRoot ast;
            try {
                ast = ElementFinder.parse(file);
            } catch (final RhinoException ex) {
                ParseErrorRegistry.register("JavaScript", file, ex.getMessage());
                ViaLogger.getInstance().warn("Cannot parse " + file + ": " + ex.getMessage());
                this.hadErrors = true;
                // A file that fails to parse gets no nodes, and require calls that point to it
                // resolve to nothing.
                continue;
            }
            final SourceFileEntry entry = new SourceFileEntry(new File(file).toURI().toURL());
            final String module = FilenameUtils.getBaseName(file);
            final Map<FunctionNode, CallGraphNode> nodes = new HashMap<>();
            final CallGraphNode body = new CallGraphNode(ElementFinder.MODULE_NAME, module, 0, 0, new ScriptIR(entry));
            graph.add(body);
            modules.put(file, body);
            // Returning true lets the visit descend into nested functions and calls. The visit is
            // pre-order, so a function's node exists before any call inside it looks up its
            // enclosing function.
            ast.visit(node -> {
                if (node instanceof FunctionNode) {
                    final FunctionNode function = (FunctionNode) node;
                    final CallGraphNode callee = new CallGraphNode(ElementFinder.nameOf(function), module, function.getLineno(), function.getEndLineno(), new ScriptIR(entry));
                    graph.add(callee);
                    nodes.put(function, callee);
                    functions.put(callee.getName(), callee);
                } else if (node instanceof FunctionCall) {
                    // A call outside any function belongs to the file's module-body node.
                    final CallGraphNode caller = node.getEnclosingFunction() == null ? body : nodes.get(node.getEnclosingFunction());
                    // Each call gets a fresh site from ScriptIR.addCall with the call's line; the
                    // returned set stays empty until the deferred step fills it.
                    final Set<CallGraphNode> targets = caller.addCallSite(((ScriptIR) caller.getIR()).addCall(node.getLineno()));
                    // Deferred because a required module or a called function may sit in a file
                    // parsed later in the loop.
                    calls.add(() -> targets.addAll(targetsOf((FunctionCall) node, new File(file), modules, functions)));
                }
                return true;
            });
        }
        for (final Callable<Boolean> call : calls) {
            call.call();
        }
        final CallGraphNode main = modules.get(trace.getMainFile());
        // If the main file failed to parse or is not in the trace, the root node gets no call
        // site.
        if (main != null) {
            root.addCallSite(new CallSite(0)).add(main);
        }
        return graph;
    }

    /**
     * Resolves a call's targets. A callee with no readable name gives nothing. A call other than
     * require with exactly one string literal argument gives every function with that simple name,
     * so foo.bar() links to all functions named bar. require('./x') resolves against the calling
     * file's directory, and require('pkg') against node_modules under
     * ScriptProjectContext.rootDir. The result is the resolved file's module-body node, or nothing
     * when the file is unresolved or was not parsed.
     */
    private static Collection<CallGraphNode> targetsOf(final FunctionCall call, final File file, final Map<String, CallGraphNode> modules, final Multimap<String, CallGraphNode> functions) throws IOException {
        final String name = ElementFinder.nameOf(call.getTarget());
        if (name == null) {
            return Set.of();
        }
        if (!name.equals("require") || call.getArguments().size() != 1 || !(call.getArguments().get(0) instanceof StringLiteral)) {
            return functions.get(name);
        }
        final String module = ((StringLiteral) call.getArguments().get(0)).getValue();
        final File resolved = PackageFiles.resolveFile(module.startsWith(".") ? new File(file.getParentFile(), module) : new File(ScriptProjectContext.rootDir, "node_modules/" + module));
        final CallGraphNode target = resolved == null ? null : modules.get(PathStrings.ofFile(resolved));
        return target == null ? Set.of() : Set.of(target);
    }
}
