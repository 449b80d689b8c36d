/*
 * Tests the precise phase on the example app, and the element finder. The first test runs once
 * with the element given only by name and once with a line range of 1 to 3. Both times it expects
 * the first vulnerable trace for the example dependency to climb from unsafeParse in the library's
 * parser, through the library's index and the app's loadConfig, to the app's file scope. The
 * second test expects no traces for a function the app never calls. The third checks which
 * enclosing functions the finder returns for a given line.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import whitesource.analysis.call.graph.ast.reachability.Element;
import whitesource.analysis.call.graph.ast.reachability.Type;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;

import static org.whitesource.agent.via.api.InvocationType.APPLICATION;
import static org.whitesource.agent.via.api.InvocationType.EXTENSION;

class PreciseTest {
    @TempDir
    Path work;

    @ParameterizedTest
    @ValueSource(strings = { ExampleRequest.UNSAFE_PARSE, "{ \"element\": \"lib/parser.js:unsafeParse\", \"startLine\": 1, \"endLine\": 3 }" })
    void exampleTraceRunsFromTheVulnerableFunctionUpToTheApp(final String element) throws Exception {
        // toRealPath resolves symbolic links and throws if the example app is absent.
        final Path app = ExampleRequest.APP.toRealPath();
        final Path tinyParse = app.resolve("node_modules/tiny-parse");
        assertEquals(List.of(new AnalysisCodeInvocation(EXTENSION, "unsafeParse", tinyParse.resolve("lib/parser.js").toString(), 2),
                new AnalysisCodeInvocation(EXTENSION, "parse", tinyParse.resolve("index.js").toString(), 4),
                new AnalysisCodeInvocation(APPLICATION, "loadConfig", app.resolve("index.js").toString(), 4),
                new AnalysisCodeInvocation(APPLICATION, "_FILE_SCOPE_", app.resolve("index.js").toString(), -1)),
                new JavaScriptTraceAnalyzer(ExampleRequest.load(app, this.work, element)).analyze()
                        .getElementsBySha1().get(ExampleRequest.SHA1).get(0).getVulnerableTraces().get(0).getCodeInvocations());
    }

    @Test
    void functionThatTheAppNeverCallsHasNoTrace() throws Exception {
        assertFalse(new JavaScriptTraceAnalyzer(ExampleRequest.load(ExampleRequest.APP, this.work, "{ \"element\": \"lib/parser.js:strictParse\" }")).analyze().hasTraces());
    }

    @Test
    void elementFinderGivesInnermostFunctionsOrFileScope() throws IOException {
        final Path file = this.work.resolve("handler.js");
        Files.writeString(file, "const handler = (request) => {\n  return function inner() {\n    return request;\n  };\n};\nmodule.exports = { handler };\n");
        assertEquals(List.of("inner 2-4", "handler 1-5"), this.find(file, 3));
        assertEquals(List.of(ElementFinder.MODULE_NAME + " 0-0"), this.find(file, 6));
    }

    private List<String> find(final Path file, final int line) throws IOException {
        // Formats each element as name and line range, such as "inner 2-4", so that lists can be
        // compared as strings.
        return new ElementFinder(String.valueOf(line), file.toString(), Type.LINE, "").find().stream()
                .map(element -> element.Name + " " + element.getStartLine() + "-" + element.getEndLine()).collect(Collectors.toList());
    }
}
