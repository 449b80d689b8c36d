/*
 * A checked exception with a message; Main prints it and exits with status 1.
 */
package unnamed;

public class NoAnalysisFilesException extends Exception {
    public NoAnalysisFilesException(final String message) {
        super(message);
    }
}
