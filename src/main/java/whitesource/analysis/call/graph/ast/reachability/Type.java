/*
 * Kind of location given to an element search; LINE is its only value.
 */
package whitesource.analysis.call.graph.ast.reachability;

public enum Type {
    LINE
}
