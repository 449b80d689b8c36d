/*
 * Module entry backed by the URL of a source file, exposed through a getter.
 */
package unnamed;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SourceFileEntry implements ModuleEntry {
    private final URL url;
}
