/*
 * Pairs dot text with a set of files, both held in final public fields.
 */
package unnamed;

import java.io.File;
import java.util.Set;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DotGraphResult {
    public final String dot;
    public final Set<File> files;
}
