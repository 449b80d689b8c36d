/*
 * Named code element with an inclusive start line and end line; Name is a public field, and the
 * line numbers have getters.
 */
package whitesource.analysis.call.graph.ast.reachability;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Element {
    public final String Name;
    private final int startLine;
    private final int endLine;
}
