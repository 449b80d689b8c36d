/*
 * An empty options type passed to resolveEntry.
 */
package unnamed;

public class EntryOptions {
}
