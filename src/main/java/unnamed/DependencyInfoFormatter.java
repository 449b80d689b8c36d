/*
 * Builds a short text label for a dependency, and can be passed wherever a Function is expected.
 */
package unnamed;

import java.util.function.Function;

import org.whitesource.agent.api.model.DependencyInfo;

public class DependencyInfoFormatter implements Function<DependencyInfo, String> {
    @Override
    public String apply(final DependencyInfo dependency) {
        // Artifact a with version 2 gives a@2.
        return dependency.getArtifactId() + "@" + dependency.getVersion();
    }
}
