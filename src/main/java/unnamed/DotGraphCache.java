/*
 * Keeps generated graph paths keyed by a list of option maps, along with the project path, the
 * entries path and a counter used for names.
 */
package unnamed;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import whitesource.analysis.utils.ViaLogger;

public class DotGraphCache {
    public static final ViaLogger logger = ViaLogger.getInstance();
    public static final ResourceExtractor tools = new ResourceExtractor();
    public final Map<List<Map<String, String>>, Path> graphs = new HashMap<>();
    public Path projectPath;
    public Path entriesPath;
    public int generatedCount;

    public String currentName() {
        // The name depends only on generatedCount, so 2 gives dot_graph_2; names stay distinct
        // only if the counter is advanced between graphs.
        return "dot_graph_" + this.generatedCount;
    }

    public static String formatCommand(final String[] command) {
        // Joins parts with single spaces and no quoting, so a part that contains a space cannot be
        // told apart in the output.
        return String.join(" ", command);
    }
}
