/*
 * Checked exception for a failed command; its message joins the description, the exit code and the
 * command, and the description also stays readable on its own.
 */
package unnamed;

public class ProcessExecutionException extends Exception {
    public final String description;

    public ProcessExecutionException(final String command, final int exitCode, final String description) {
        super(description + " (exit code " + exitCode + "): " + command);
        this.description = description;
    }
}
