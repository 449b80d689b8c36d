/*
 * Method IR for a script that records call lines in call order and hands out each call site as the
 * index of its line.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ScriptIR extends MethodIR {
    private final List<Integer> lines = new ArrayList<>();

    public ScriptIR(final ModuleEntry entry) {
        super(entry);
    }

    public CallSite addCall(final int line) {
        this.lines.add(line);
        return new CallSite(this.lines.size() - 1);
    }

    /**
     * The index must be one that addCall returned; any other index throws
     * IndexOutOfBoundsException.
     */
    public int getLineNumber(final int index) {
        return this.lines.get(index);
    }
}
