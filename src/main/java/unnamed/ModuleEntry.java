/*
 * Marker interface for a method's source entry; SourceFileEntry is the kind the graph code checks
 * for.
 */
package unnamed;

public interface ModuleEntry {
}
