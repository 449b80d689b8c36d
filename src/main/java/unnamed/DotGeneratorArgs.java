/*
 * A plain, mutable holder of six path strings, with no checks.
 */
package unnamed;

public class DotGeneratorArgs {
    public String projectPath;
    public String entriesPath;
    public String dotPath;
    public String logPath;
    public String packagesPath;
    public String errorPath;
}
