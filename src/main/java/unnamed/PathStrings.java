/*
 * Turns paths and files into absolute, normalized strings, so "a/../b" becomes the working
 * directory followed by "/b".
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;

public final class PathStrings {
    private PathStrings() {
    }

    public static String ofPath(final Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    public static String ofFile(final File file) {
        return ofPath(file.toPath());
    }
}
