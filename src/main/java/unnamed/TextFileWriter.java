/*
 * Writes text to a file after creating any missing parent directories; making the path absolute
 * first gives a bare file name a parent.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TextFileWriter {
    private TextFileWriter() {
    }

    public static void write(final String text, final Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, text);
    }
}
