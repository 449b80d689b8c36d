/*
 * Holds one rough trace: the entry file it starts from, every file on it, its vulnerability and
 * the dependency chain involved.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.whitesource.agent.api.model.DependencyInfo;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;

@AllArgsConstructor
public class RoughTrace {
    @Getter
    private final String mainFile;
    public final Set<String> files;
    public final AnalysisLibVulnerability vulnerability;
    public final List<DependencyInfo> dependencies;
}
