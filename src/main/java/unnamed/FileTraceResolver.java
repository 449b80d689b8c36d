/*
 * Picks the files that lie on paths from project code to vulnerable files in a rough graph.
 * collectTraceFiles walks forward from every node inside the project but outside node_modules. It
 * keeps the reached nodes whose path ends with a vulnerable file, then walks backward from them.
 * Each backward-reached node that was also forward-reached is added to traceFiles. The vulnerable
 * paths that were reached are returned.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.Iterables;
import org.jgrapht.Graphs;

public class FileTraceResolver {
    public static boolean isInProject(final File projectDir, final File file) {
        final Path project = projectDir.toPath().toAbsolutePath().normalize();
        final Path path = file.toPath().toAbsolutePath().normalize();
        // With project /app, /app/src/a.js is inside, /app/node_modules/x/i.js is not, and
        // /app/lib/node_modules/y.js is not either, because any node_modules segment excludes a
        // path.
        return path.startsWith(project) && !Iterables.contains(project.relativize(path), Paths.get("node_modules"));
    }

    public Set<String> collectTraceFiles(final Set<File> vulnerableFiles, final Set<File> traceFiles, final RoughGraph graph, final File projectDir) throws IOException {
        final File project = projectDir.getCanonicalFile();
        final Set<RoughGraphNode> reached = reach(graph.vertexSet().stream().filter(node -> isInProject(project, new File(node.getFilePath()))), node -> Graphs.successorListOf(graph, node));
        // Path.endsWith compares whole name segments, so /app/node_modules/lib/index.js matches
        // lib/index.js but not ib/index.js.
        final Set<RoughGraphNode> targets = reached.stream().filter(node -> vulnerableFiles.stream().anyMatch(file -> Paths.get(node.getFilePath()).endsWith(file.toPath()))).collect(Collectors.toSet());
        // Intersecting with the forward set keeps only nodes on some path from project code to a
        // target; traceFiles is filled in place.
        reach(targets.stream(), node -> Graphs.predecessorListOf(graph, node)).stream().filter(reached::contains).forEach(node -> traceFiles.add(new File(node.getFilePath())));
        // Returns the vulnerable paths as given whose files were reached, or an empty set when
        // none were.
        return vulnerableFiles.stream().map(File::getPath).filter(file -> targets.stream().anyMatch(node -> Paths.get(node.getFilePath()).endsWith(file))).collect(Collectors.toSet());
    }

    /**
     * Breadth-first closure that includes the start nodes; the seen set stops cycles from looping.
     */
    private static Set<RoughGraphNode> reach(final Stream<RoughGraphNode> start, final Function<RoughGraphNode, List<RoughGraphNode>> next) {
        final Set<RoughGraphNode> seen = new HashSet<>();
        final Deque<RoughGraphNode> queue = start.collect(Collectors.toCollection(ArrayDeque::new));
        while (!queue.isEmpty()) {
            final RoughGraphNode node = queue.poll();
            if (seen.add(node)) {
                queue.addAll(next.apply(node));
            }
        }
        return seen;
    }
}
