/*
 * Pairs a project's root path with its dependency list, which starts out empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.whitesource.agent.api.model.DependencyInfo;

public class ProjectInfo {
    public String path;
    public List<DependencyInfo> dependencies = new ArrayList<>();
}
