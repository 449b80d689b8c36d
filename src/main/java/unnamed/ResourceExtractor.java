/*
 * Copies resource files from folder/prefix at the code's own location into a target directory,
 * keeping their relative paths. The location may be a directory or a jar, which is opened as a
 * file system. Files whose path relative to that base fails the filter are skipped. It also stores
 * toolsDir in a static field that getToolsDir shares with all callers.
 */
package unnamed;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.SneakyThrows;

public class ResourceExtractor {
    @Getter
    private static Path toolsDir;

    @SneakyThrows
    public Path extract(final String targetDir, final String folder, final String prefix, final String toolsDir, final Predicate<String> filter) {
        final Path location = Paths.get(ResourceExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // A try-with-resources on null is allowed and simply skips closing, so the directory case
        // needs no file system.
        try (FileSystem jar = Files.isDirectory(location) ? null : FileSystems.newFileSystem(location)) {
            final Path base = (jar == null ? location : jar.getPath("/")).resolve(folder).resolve(prefix);
            final List<Path> resources;
            // The walk is collected and closed before copying, while the jar stays open until
            // every copy finishes because the resource paths belong to it.
            try (Stream<Path> files = Files.walk(base)) {
                resources = files.filter(Files::isRegularFile).filter(file -> filter.test(base.relativize(file).toString())).collect(Collectors.toList());
            }
            for (final Path resource : resources) {
                // Converting the relative path to a string lets a path inside the jar resolve
                // against the default file system.
                final Path target = Paths.get(targetDir, base.relativize(resource).toString());
                Files.createDirectories(target.getParent());
                Files.copy(resource, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Set only after every copy succeeds; an exception rethrown by SneakyThrows leaves the
        // earlier value in place.
        ResourceExtractor.toolsDir = Paths.get(toolsDir);
        return Paths.get(targetDir);
    }
}
