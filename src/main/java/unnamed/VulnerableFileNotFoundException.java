/*
 * Checked exception carrying only a message, for a vulnerable file that cannot be found.
 */
package unnamed;

public class VulnerableFileNotFoundException extends Exception {
    public VulnerableFileNotFoundException(final String message) {
        super(message);
    }
}
