/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class CallGraphException extends Exception {
    public CallGraphException(final String message) {
        super(message);
    }
}
