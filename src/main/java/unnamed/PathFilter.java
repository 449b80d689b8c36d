/*
 * Holds a two-argument predicate that callers assign to decide whether two values match.
 */
package unnamed;

import java.util.function.BiPredicate;

public class PathFilter<T> {
    public BiPredicate<T, T> matcher;
}
