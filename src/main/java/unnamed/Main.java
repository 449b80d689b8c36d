/*
 * The command-line entry point. It reads the JSON context file named by the first argument,
 * rejects projects the JavaScript analyzer does not accept, runs the analysis and prints result,
 * statuses and failures as pretty JSON on stdout. It exits with status 1 on rejection or on
 * NoAnalysisFilesException.
 */
package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.apache.commons.io.FileUtils;
import org.whitesource.agent.api.model.DependencyInfo;

public final class Main {
    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        // The context file path must be the first argument; with no arguments, this throws
        // ArrayIndexOutOfBoundsException.
        final AnalyzerContext context = readContext(FileUtils.readFileToString(new File(args[0]), StandardCharsets.UTF_8));
        final JavaScriptTraceAnalyzer analyzer = new JavaScriptTraceAnalyzer(context);
        if (!analyzer.acceptsFile(new File(context.project.path))) {
            System.err.println("Not a Node.js project (no package.json): " + context.project.path);
            System.exit(1);
        }
        try {
            // A LinkedHashMap keeps the keys in this order in the printed JSON.
            final Map<String, Object> output = new LinkedHashMap<>();
            output.put("result", analyzer.analyze());
            // Read after analyze returns, so it includes every status reported during the run.
            output.put("statuses", AnalysisStatusReporter.results);
            output.put("failures", analyzer.failures.byLanguage);
            System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(output));
        } catch (final NoAnalysisFilesException ex) {
            System.err.println("Error: " + ex.getMessage());
            System.exit(1);
        }
    }

    static AnalyzerContext readContext(final String json) {
        final AnalyzerContext context = new Gson().fromJson(json, AnalyzerContext.class);
        // Every dependency's system path, children included, is rewritten through
        // PathStrings.ofPath before the analysis uses it.
        context.project.dependencies.forEach(Main::absolutize);
        return context;
    }

    private static void absolutize(final DependencyInfo dependency) {
        dependency.setSystemPath(PathStrings.ofPath(Paths.get(dependency.getSystemPath())));
        dependency.getChildren().forEach(Main::absolutize);
    }
}
