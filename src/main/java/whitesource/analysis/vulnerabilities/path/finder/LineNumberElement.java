/*
 * Describes a code location as a file under a root directory, plus either a set of element names
 * or a line range, and tests call graph nodes against it.
 */
package whitesource.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import unnamed.CallGraphNode;
import unnamed.ModuleEntry;
import unnamed.SourceFileEntry;

@Getter
@ToString
@AllArgsConstructor
public class LineNumberElement {
    private final File rootDir;
    private final File file;
    private final Set<String> elements;
    private final int startLine;
    private final int endLine;

    public String getFileName() {
        return this.file.getPath();
    }

    public boolean matches(final CallGraphNode node) throws URISyntaxException {
        // Only the entry returned by getSourceEntry(1) is checked; it must be a source file entry
        // whose URL path ends with the configured file.
        final ModuleEntry entry = node.getMethod().getSourceEntry(1);
        if (!(entry instanceof SourceFileEntry) || !Paths.get(((SourceFileEntry) entry).getUrl().toURI()).endsWith(this.file.toPath())) {
            return false;
        }
        if (this.startLine == 0 && this.endLine == 0) {
            return this.elements.contains(node.getName());
        }
        return node.getStartLine() >= this.startLine && node.getEndLine() <= this.endLine;
    }
}
