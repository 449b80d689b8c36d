/*
 * Checked exception carrying only a message, thrown here when no call graph node matches the
 * source.
 */
package unnamed;

public class PreciseAnalysisException extends Exception {
    public PreciseAnalysisException(final String message) {
        super(message);
    }
}
