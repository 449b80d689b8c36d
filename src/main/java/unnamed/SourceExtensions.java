/*
 * Script file extensions: js for the main sources and mjs for additional ones.
 */
package unnamed;

public final class SourceExtensions {
    public static final String[] MAIN = { "js" };
    public static final String[] ADDITIONAL = { "mjs" };

    private SourceExtensions() {
    }
}
