/*
 * Finds the JavaScript functions whose line span contains a given line, innermost first, and
 * provides the Rhino parsing and naming helpers that CallGraphBuilder uses. find parses the file
 * and keeps every enclosing function. When no function encloses the line, it returns one
 * module-level element. nameOf takes a function's name from its declaration, or from the variable,
 * assignment or object property it is bound to.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;
import whitesource.analysis.call.graph.ast.reachability.Element;
import whitesource.analysis.call.graph.ast.reachability.Type;

@AllArgsConstructor
public class ElementFinder {
    /**
     * Shared with CallGraphBuilder's module-body nodes, so find's fallback element carries the
     * same name as those nodes.
     */
    public static final String MODULE_NAME = "nodejsModule";
    /**
     * Held as text and parsed in find, so a non-numeric line throws NumberFormatException there.
     */
    private final String line;
    private final String file;
    private final Type type;
    private final String projectUri;

    public List<Element> find() throws IOException {
        final int lineNumber = Integer.parseInt(this.line);
        final LinkedList<Element> elements = new LinkedList<>();
        parse(this.file).visit(node -> {
            if (node instanceof FunctionNode && node.getLineno() <= lineNumber && lineNumber <= ((FunctionNode) node).getEndLineno()) {
                elements.addFirst(new Element(nameOf((FunctionNode) node), node.getLineno(), ((FunctionNode) node).getEndLineno()));
            }
            return true;
        });
        if (elements.isEmpty()) {
            elements.add(new Element(MODULE_NAME, 0, 0));
        }
        return elements;
    }

    public static AstRoot parse(final String file) throws IOException {
        final CompilerEnvirons environment = new CompilerEnvirons();
        environment.setLanguageVersion(Context.VERSION_ES6);
        // Parses as ES6 with line numbers starting at 1 and the file read as UTF-8; a syntax error
        // surfaces as a RhinoException.
        return new Parser(environment).parse(FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8), file, 1);
    }

    /**
     * Examples: function foo(){} gives foo, var bar = function(){} gives bar, obj.baz =
     * function(){} gives baz, {qux: function(){}} gives qux; any other unnamed function is
     * "anonymous".
     */
    public static String nameOf(final FunctionNode function) {
        final AstNode parent = function.getParent();
        String name = null;
        if (function.getFunctionName() != null) {
            name = function.getName();
        } else if (parent instanceof VariableInitializer) {
            name = nameOf(((VariableInitializer) parent).getTarget());
        } else if (parent instanceof Assignment || parent instanceof ObjectProperty) {
            // Assignment and ObjectProperty both extend InfixExpression in Rhino, so one cast
            // covers both.
            name = nameOf(((InfixExpression) parent).getLeft());
        }
        return name == null ? "anonymous" : name;
    }

    /**
     * A property access yields only its last name, so a.b.c gives c; a quoted key 'x' gives x; any
     * other node gives null.
     */
    public static String nameOf(final AstNode node) {
        if (node instanceof PropertyGet) {
            return ((PropertyGet) node).getProperty().getIdentifier();
        }
        if (node instanceof Name) {
            return ((Name) node).getIdentifier();
        }
        return node instanceof StringLiteral ? ((StringLiteral) node).getValue() : null;
    }
}
