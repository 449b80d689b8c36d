/*
 * Resolves Node.js package.json manifests and module files. findMainFile reads a directory
 * manifest's main field. resolveFile uses that for package directories and otherwise tries the
 * file, then the file plus .js, then index.js inside it. readPackageDescriptor returns a
 * manifest's name, version and folder, and records failures in ParseErrorRegistry.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.apache.commons.io.FileUtils;

public final class PackageFiles {
    private static final String MANIFEST = "package.json";

    private PackageFiles() {
    }

    public static File findMainFile(final File dir) throws IOException {
        final File manifest = new File(dir, MANIFEST);
        if (!manifest.isFile()) {
            // A directory with no manifest gives null.
            return null;
        }
        final File main = new File(dir, field(read(manifest), "main", "index.js"));
        // If no probed file exists, the unprobed main path is returned anyway, so callers need
        // isValidMainFile. main "lib" with lib/index.js present gives dir/lib/index.js.
        return Optional.ofNullable(firstExisting(main)).orElse(main);
    }

    public static boolean isValidMainFile(final File file) {
        return file != null && file.isFile();
    }

    public static File resolveFile(final File file) throws IOException {
        // Returns null when nothing matches in the non-manifest case.
        return new File(file, MANIFEST).isFile() ? findMainFile(file) : firstExisting(file);
    }

    public static Optional<Map<String, String>> readPackageDescriptor(final String systemPath) {
        // Accepts either a directory or the manifest file itself.
        final File manifest = new File(systemPath).isDirectory() ? new File(systemPath, MANIFEST) : new File(systemPath);
        try {
            final JsonObject json = read(manifest);
            // A missing name or version becomes an empty string; folder is the manifest's parent
            // directory.
            return Optional.of(ImmutableMap.of("name", field(json, "name", ""), "version", field(json, "version", ""), "folder", PathStrings.ofFile(manifest.getParentFile())));
        } catch (final IOException ex) {
            // A missing file or bad JSON is recorded and gives an empty Optional instead of an
            // exception.
            ParseErrorRegistry.register(MANIFEST, PathStrings.ofFile(manifest), ex.getMessage());
            return Optional.empty();
        }
    }

    private static File firstExisting(final File file) {
        // Order decides ties: ./util with both util.js and util/index.js resolves to util.js,
        // because a directory fails isFile.
        return Stream.of(file, new File(file.getPath() + ".js"), new File(file, "index.js")).filter(File::isFile).findFirst().orElse(null);
    }

    private static String field(final JsonObject json, final String name, final String fallback) {
        // A non-string value such as an object makes getAsString throw, and read does not turn
        // that into an IOException.
        return Optional.ofNullable(json.get(name)).map(JsonElement::getAsString).orElse(fallback);
    }

    private static JsonObject read(final File manifest) throws IOException {
        try {
            // A top-level value that is not an object, such as an array, fails getAsJsonObject
            // with IllegalStateException, which is rethrown as IOException.
            return JsonParser.parseString(FileUtils.readFileToString(manifest, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final JsonParseException | IllegalStateException ex) {
            throw new IOException("Cannot parse " + manifest + ": " + ex.getMessage(), ex);
        }
    }
}
