/*
 * Parses a small ISO-8859-1 document with a comment holding markup, entity and character
 * references, both quote styles and an empty element into a Node tree, then checks names,
 * attributes, text, parent links and name lookup. It then prints the tree with printoutXml and
 * checks that a printout read back as UTF-8 prints the same.
 */
package selveria.cfmu.chmi.workspace.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.Test;

/**
 * XMLTools reading a document into Nodes and writing them back.
 */
public class XMLToolsTest {

    /**
     * The angle brackets inside the comment must not be taken as elements.
     */
    private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<!-- a comment <with> markup -->\n"
            + "<root a=\"1 &lt; 2\" b='x'>\n"
            + "  <item>caf\u00e9 &amp; &quot;bar&quot; &#65;</item>\n"
            + "  <empty/>\n"
            + "  <group><item id=\"2\" /></group>\n"
            + "</root>\n";

    private static Node parse(String text, String charset) {
        // Encodes the text in the given charset, so é is one byte here.
        return XMLTools.getTreeFromDocument(text.getBytes(Charset.forName(charset)));
    }

    @Test
    public void documentBecomesTree() {
        Node root = parse(DOCUMENT, "ISO-8859-1");

        assertEquals("root", root.getName());
        assertNull(root.getParent());
        assertEquals("1 < 2", root.getAttribute("a"));
        assertEquals("x", root.getAttribute("b"));
        // Three direct children, yet the lookup below finds two items, one nested in group, so it
        // searches below the direct children.
        assertEquals(3, root.getChildren().size());
        Vector<Node> items = root.getChildrenByName("item");
        assertEquals(2, items.size());
        assertEquals("caf\u00e9 & \"bar\" A", items.get(0).getText());
        assertEquals("2", items.get(1).getAttribute("id"));
        assertEquals("group", items.get(1).getParent().getName());
        Node empty = root.getChildrenByName("empty").get(0);
        // An element with no content has null children, not an empty list, and empty text.
        assertNull(empty.getChildren());
        assertEquals("", empty.getText());
    }

    @Test
    public void printedTreeReadsBackTheSame() {
        String printed = XMLTools.printoutXml(parse(DOCUMENT, "ISO-8859-1"), 0);

        // Nesting indents by two spaces, attributes get double quotes, entities are escaped again,
        // and the character reference prints as A.
        assertTrue(printed, printed.startsWith("<root a=\"1 &lt; 2\" b=\"x\">\n  <item>caf\u00e9 &amp; &quot;bar&quot; A</item>\n"));
        assertTrue(printed, printed.contains("\n  <empty/>\n  <group>\n    <item id=\"2\"/>\n  </group>\n</root>"));
        // The printout has no XML declaration and is read back as UTF-8; printing that tree must
        // give the same text.
        assertEquals(printed, XMLTools.printoutXml(XMLTools.getTreeFromDocument(printed.getBytes(StandardCharsets.UTF_8)), 0));
    }
}
