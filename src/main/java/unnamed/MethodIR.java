/*
 * A minimal method IR holding one module entry; getSourceEntry ignores its index, and getCalls
 * returns only the given site.
 */
package unnamed;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MethodIR {
    private final ModuleEntry entry;

    public CallSite[] getCalls(final CallSite site) {
        return new CallSite[] { site };
    }

    public ModuleEntry getSourceEntry(final int index) {
        return this.entry;
    }
}
