/*
 * Shared fixtures for tests on the example app: a dependency hash, the default vulnerable element,
 * and a loader for the example request JSON.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class ExampleRequest {
    static final String SHA1 = "5b0cf5a4e4ac7b2d6c1a4f1f05f5fb2b1b8f5a17";
    static final String UNSAFE_PARSE = "{ \"element\": \"lib/parser.js:unsafeParse\" }";
    static final Path APP = Paths.get("example/app").toAbsolutePath();

    private ExampleRequest() {
    }

    static AnalyzerContext load(final Path app, final Path workDir, final String elements) throws IOException {
        // Plain text replacement rewrites the app path, the work directory and the element before
        // parsing, so a comma-separated list of element objects can stand where the single default
        // one was.
        return Main.readContext(Files.readString(Paths.get("example/request.json"))
                .replace("example/app", app.toString())
                .replace("target/work", workDir.toString())
                .replace(UNSAFE_PARSE, elements));
    }
}
