/*
 * Holds the run's settings, project and vulnerability elements; Main fills it with Gson, so field
 * names double as JSON keys.
 */
package unnamed;

import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public class AnalyzerContext {
    public Settings settings = new Settings();
    public ProjectInfo project = new ProjectInfo();
    public AnalysisVulnerabilityElements projectConfig = new AnalysisVulnerabilityElements();

    public static class Settings {
        public String workDir;
        /**
         * Read in seconds by CallGraphBuilder.build as the limit for one graph build.
         */
        public int timeout;
        public boolean keepTempFiles;
    }
}
