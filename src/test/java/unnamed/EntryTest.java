/*
 * Tests how entry files are chosen for a JavaScript project. Each case writes a package.json and
 * empty files into a temporary directory and points the context's work directory and project path
 * at it. It then runs entry resolution and reads the chosen entries back as a set of paths from
 * entries.json in the work directory.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryTest {
    @TempDir
    Path dir;

    private AnalyzerContext project(final String manifest, final String... files) throws IOException {
        Files.writeString(this.dir.resolve("package.json"), manifest);
        for (final String file : files) {
            // TextFileWriter creates subdirectories such as src or node_modules/x before writing.
            TextFileWriter.write("", this.dir.resolve(file));
        }
        final AnalyzerContext context = new AnalyzerContext();
        context.settings.workDir = this.dir.resolve("work").toString();
        context.project.path = this.dir.toString();
        return context;
    }

    private Set<String> entries(final String manifest, final String... files) throws IOException {
        new JavaScriptTraceAnalyzer(this.project(manifest, files)).resolveEntryPath(this.dir.toString(), new EntryOptions(), Map.of());
        return Set.of(new Gson().fromJson(Files.readString(this.dir.resolve("work/entries.json")), String[].class));
    }

    private Set<String> paths(final String... files) {
        return Stream.of(files).map(file -> this.dir.resolve(file).toString()).collect(Collectors.toSet());
    }

    @Test
    void mainFileOfPackageJsonAndAdditionalFilesAreEntries() throws IOException {
        // The main field "src/app" has no extension yet still selects src/app.js; other.js is left
        // out, while tool.mjs comes in as an additional file.
        assertEquals(this.paths("src/app.js", "tool.mjs"), this.entries("{ \"main\": \"src/app\" }", "src/app.js", "other.js", "tool.mjs"));
    }

    @Test
    void withoutMainFileEveryScriptOutsideTopNodeModulesIsAnEntry() throws IOException {
        // When main names a file that does not exist, every .js file becomes an entry except those
        // under the top-level node_modules.
        assertEquals(this.paths("a.js", "lib/b.js"), this.entries("{ \"main\": \"missing.js\" }", "a.js", "lib/b.js", "node_modules/x/c.js"));
    }

    @Test
    void projectWithoutSourceFilesFails() throws IOException {
        final AnalyzerContext context = this.project("{}", "README.md");
        // Only README.md is present, so analysis throws because there is nothing to analyze.
        assertThrows(NoAnalysisFilesException.class, () -> new JavaScriptTraceAnalyzer(context).analyze());
    }
}
