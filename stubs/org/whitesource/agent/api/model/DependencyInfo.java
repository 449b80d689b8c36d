// Stand-in for the agent API's DependencyInfo: a node of the project's dependency tree.
package org.whitesource.agent.api.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DependencyInfo {
    private String artifactId;
    private String version;
    private String sha1;
    private String systemPath;
    private List<DependencyInfo> children = new ArrayList<>();
}
