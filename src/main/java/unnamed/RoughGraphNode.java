/*
 * Graph vertex identified by its file path; Lombok @Data bases equals and hashCode on that path.
 */
package unnamed;

import lombok.Data;

@Data
public class RoughGraphNode {
    private final String filePath;
}
