/*
 * A call site identified by an instruction index; its equality is object identity.
 */
package unnamed;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CallSite {
    private final int instructionIndex;
}
