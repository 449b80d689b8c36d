/*
 * Finds call chains in a call graph that link a destination location back to a source location.
 * findPaths visits every node once to build a reverse map from each callee to its callers, and to
 * collect the nodes that the destination and the source match. It throws if either collection is
 * empty. It then walks backwards from each destination through the callers, depth first, and
 * records a chain when the walk reaches a node with no callers and some node on the chain is a
 * source. prepare separately checks that a named file exists under a root directory.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import whitesource.analysis.vulnerabilities.path.finder.LineNumberElement;

@AllArgsConstructor
public class PathFinder {
    private final LineNumberElement source;
    private final LineNumberElement destination;
    private final CallGraph callGraph;

    public static void prepare(final File rootDir, final String fileName) throws IOException {
        try (Stream<Path> files = Files.walk(rootDir.toPath())) {
            // Path.endsWith compares whole name elements, so "a.js" matches "lib/a.js" but not
            // "data.js".
            if (files.noneMatch(file -> file.endsWith(fileName))) {
                throw new FileNotFoundException(fileName + " is not under " + rootDir);
            }
        }
    }

    public List<List<CallGraphNode>> findPaths() throws URISyntaxException, CallGraphException, PreciseAnalysisException {
        final Map<CallGraphNode, Set<CallGraphNode>> callers = new HashMap<>();
        final List<CallGraphNode> destinations = new ArrayList<>();
        final Set<CallGraphNode> sources = new HashSet<>();
        for (final CallGraphNode node : this.callGraph) {
            // LinkedHashSet keeps callers in the order the nodes are visited, which fixes the
            // order in which paths are emitted.
            node.getTargets().values().forEach(targets -> targets.forEach(target -> callers.computeIfAbsent(target, key -> new LinkedHashSet<>()).add(node)));
            if (this.destination.matches(node)) {
                destinations.add(node);
            }
            if (this.source.matches(node)) {
                sources.add(node);
            }
        }
        if (destinations.isEmpty()) {
            throw new CallGraphException("No call graph node for " + this.destination.getFileName() + " " + this.destination.getElements());
        }
        if (sources.isEmpty()) {
            throw new PreciseAnalysisException("No call graph node for " + this.source.getFileName());
        }
        final List<List<CallGraphNode>> paths = new ArrayList<>();
        destinations.forEach(node -> walk(new LinkedList<>(List.of(node)), callers, sources, paths));
        return paths;
    }

    private static void walk(final LinkedList<CallGraphNode> path, final Map<CallGraphNode, Set<CallGraphNode>> callers, final Set<CallGraphNode> sources, final List<List<CallGraphNode>> paths) {
        final Set<CallGraphNode> next = callers.getOrDefault(path.getLast(), Set.of());
        // A path is recorded only at a node with no callers, so a source in the middle of a chain
        // still yields the whole chain up to its top. For destination D called by S, which has no
        // callers, [D, S] is recorded.
        if (next.isEmpty() && path.stream().anyMatch(sources::contains)) {
            paths.add(new ArrayList<>(path));
        }
        for (final CallGraphNode caller : next) {
            // Skipping callers already on the path stops endless recursion on cycles.
            if (!path.contains(caller)) {
                path.addLast(caller);
                walk(path, callers, sources, paths);
                // Removing the node after recursion lets one LinkedList serve every sibling
                // branch, which is why recorded paths are copied first.
                path.removeLast();
            }
        }
    }
}
