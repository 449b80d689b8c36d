/*
 * An immutable pair of a result and a success value.
 */
package unnamed;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AnalysisOutcome<R, S> {
    private final R result;
    private final S success;
}
