/*
 * Collects parse error messages in a shared static map, grouped first by kind and then by file;
 * the inner set makes a repeated message for the same file count once.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ParseErrorRegistry {
    public static final Map<String, Map<String, Set<String>>> errors = new HashMap<>();

    private ParseErrorRegistry() {
    }

    public static synchronized void register(final String kind, final String file, final String message) {
        errors.computeIfAbsent(kind, key -> new HashMap<>()).computeIfAbsent(file, key -> new HashSet<>()).add(message);
    }
}
