/*
 * Holds a project root directory in a static field shared across the program.
 */
package unnamed;

import java.io.File;

public final class ScriptProjectContext {
    public static File rootDir;

    private ScriptProjectContext() {
    }
}
