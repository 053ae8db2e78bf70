/*
 * Turns the bytes of an XML document into a tree of Node objects, and writes such a tree back as
 * indented text. getTreeFromDocument picks the charset from the first bytes, decodes the whole
 * array and hands the string to Parser. Parser walks the string with one position and reports
 * start tags, text and end tags to TreeBuilder, which keeps the root and the open element. Reading
 * ends only when a read runs past the end of the text. The parser drops the line break and
 * indentation that print writes before child elements, so they are not read back as text.
 */
package selveria.cfmu.chmi.workspace.impl;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an XML document into a tree of {@link Node}s and writes such a tree back as indented XML. The reader knows
 * the declaration, elements, attributes, text, self-closing tags, the five XML entities (and character references)
 * and comments.
 */
public final class XMLTools
{
    /**
     * Matches a declaration at the very start, after optional whitespace, and captures the
     * encoding name between single or double quotes; [^>]* keeps the search inside the
     * declaration. For a declaration holding encoding="ISO-8859-1", group 1 is ISO-8859-1.
     */
    private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");

    private XMLTools()
    {
    }

    /**
     * Parses an XML document (in the encoding its declaration names, UTF-8 by default).
     *
     * @param aContent the document
     * @return its root element, null when there is none
     */
    public static Node getTreeFromDocument(byte[] aContent)
    {
        // ISO-8859-1 maps each byte to one char, so the ASCII declaration can be matched before
        // the real encoding is known. At most 200 bytes are searched, fewer when the array is
        // shorter. An unknown encoding name makes Charset.forName throw rather than fall back to
        // UTF-8.
        String head = new String(aContent, 0, Math.min(aContent.length, 200), StandardCharsets.ISO_8859_1);
        Matcher matcher = ENCODING.matcher(head);
        Charset charset = matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.UTF_8;

        // The builder collects the parser's events; its root stays null when the text holds no
        // start tag, for example for an empty array.
        TreeBuilder builder = new TreeBuilder();
        new Parser(new String(aContent, charset), builder).parse();
        return builder.root;
    }

    /**
     * Writes an element and its descendants as XML, one element a line, two spaces a level, text escaped.
     *
     * @param aNode the element
     * @param aIndent the indentation level of aNode
     * @return the XML text
     */
    public static String printoutXml(Node aNode, int aIndent)
    {
        // One builder is shared by every level of the recursion in print.
        StringBuilder out = new StringBuilder();
        print(aNode, aIndent, out);
        return out.toString();
    }

    /**
     * Writes aNode at depth aLevel, two spaces a level, and then its children one level deeper.
     */
    private static void print(Node aNode, int aLevel, StringBuilder aOut)
    {
        for (int i = 0; i < aLevel; i++)
        {
            aOut.append("  ");
        }
        aOut.append('<').append(aNode.getName());
        // Hashtable iteration order is unspecified, so the names are sorted to keep the output
        // stable: attributes b and a always print with a first.
        for (String name : new TreeSet<String>(aNode.getAttributes().keySet()))
        {
            aOut.append(' ').append(name).append("=\"").append(escape(aNode.getAttribute(name))).append('"');
        }
        Vector<Node> children = aNode.getChildren();
        // A null vector (no child was ever added) and an empty one (all children removed) both
        // count as no children.
        boolean hasChildren = (children != null) && !children.isEmpty();
        // With nothing to enclose, the element is written self-closing, with /> right after its
        // attributes.
        if (!hasChildren && aNode.getText().isEmpty())
        {
            aOut.append("/>\n");
            return;
        }
        // Node holds its text as one string, so the text is written right after the start tag and
        // before any child, whatever order text and children were read in.
        aOut.append('>').append(escape(aNode.getText()));
        if (hasChildren)
        {
            // With children, the closing tag goes on its own line; without them, the whole element
            // stays on one line, as a start tag, the text and the end tag.
            aOut.append('\n');
            for (Node child : children)
            {
                print(child, aLevel + 1, aOut);
            }
            // Indents the closing tag to line up with its start tag.
            for (int i = 0; i < aLevel; i++)
            {
                aOut.append("  ");
            }
        }
        aOut.append("</").append(aNode.getName()).append(">\n");
    }

    /**
     * Replaces the five markup characters one char at a time, so an already escaped &lt; becomes
     * &amp;lt;. Quotes of both kinds are escaped, which keeps attribute values inside their double
     * quotes.
     */
    private static String escape(String aText)
    {
        StringBuilder out = new StringBuilder(aText.length());
        for (char c : aText.toCharArray())
        {
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Reverses escape and also decodes decimal and hex character references: a&lt;b gives a<b, and
     * &#65; and &#x41; both give A. An unknown name such as &nbsp; is copied unchanged, and an '&'
     * with no ';' anywhere after it is copied as a plain character. A reference whose digits do
     * not parse makes Integer.parseInt throw NumberFormatException.
     */
    private static String unescape(String aText)
    {
        StringBuilder out = new StringBuilder(aText.length());
        int i = 0;
        while (i < aText.length())
        {
            // The nearest ';' after i bounds the entity name however far away it is: R&D; gives
            // the unknown name D, which is copied back as &D;.
            int semicolon = aText.indexOf(';', i);
            if (aText.charAt(i) != '&' || semicolon < 0)
            {
                out.append(aText.charAt(i++));
                continue;
            }
            String entity = aText.substring(i + 1, semicolon);
            switch (entity)
            {
                case "amp": out.append('&'); break;
                case "lt": out.append('<'); break;
                case "gt": out.append('>'); break;
                case "quot": out.append('"'); break;
                case "apos": out.append('\''); break;
                default:
                    if (entity.startsWith("#x"))
                    {
                        out.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
                    }
                    else if (entity.startsWith("#"))
                    {
                        out.appendCodePoint(Integer.parseInt(entity.substring(1)));
                    }
                    else
                    {
                        out.append('&').append(entity).append(';');
                    }
            }
            // Continues after the ';' of the reference.
            i = semicolon + 1;
        }
        return out.toString();
    }

    /** Builds the Node tree from the parser's events. */
    private static class TreeBuilder implements XMLEventListener
    {
        /**
         * The first element started; null until then.
         */
        private Node root;

        /**
         * The open element that new elements and text attach to; null before the root and again
         * after the root's end tag.
         */
        private Node current;

        @Override
        public void tagStarted(String aTagName, Hashtable<String, String> aAttributes)
        {
            // Elements start only while there is no root yet or the root is still open. Once the
            // root has closed, later top-level elements are ignored: two top-level elements a and
            // b give root a and drop b.
            if (root == null || current != null)
            {
                // The Node constructor adds the new element to the children of current, which is
                // null for the root.
                current = new Node(current, aTagName, aAttributes);
                if (root == null)
                {
                    root = current;
                }
            }
        }

        @Override
        public void plaintextEncountered(String aPlainText)
        {
            // Text outside the root element is dropped.
            if (current != null)
            {
                current.addText(aPlainText);
            }
        }

        @Override
        public void tagEnded(String aTagName)
        {
            // Moves up one level without comparing aTagName with the name of the open element.
            if (current != null)
            {
                current = current.getParent();
            }
        }
    }

    /** Reads the document and reports it to the listener; the end of the text ends the reading. */
    private static class Parser
    {
        private final String text;

        private final XMLEventListener listener;

        /**
         * Index of the next unread character; reads move it forward, and only readTag and readName
         * step it back, by one place.
         */
        private int pos;

        Parser(String aText, XMLEventListener aListener)
        {
            text = aText;
            listener = aListener;
        }

        /**
         * Each round reads the text up to the next '<' and then one markup construct after it. The
         * loop ends only when a read finds no more input.
         */
        void parse()
        {
            try
            {
                while (true)
                {
                    // readUntil leaves pos just after the '<', so the checks below look at the
                    // character that follows it. Text after the last '<' ends the loop without
                    // being reported.
                    String plain = readUntil("<");
                    // Runs of whitespace only, such as the indentation between elements, are never
                    // reported.
                    if (!plain.trim().isEmpty())
                    {
                        // before a child element, the line break and indentation printoutXml writes are not text
                        listener.plaintextEncountered(unescape(text.startsWith("/", pos) ? plain
                                : plain.replaceFirst("\\n\\s*$", "")));
                    }
                    // Declarations and processing instructions are skipped up to ?>, comments up
                    // to -->, and other constructs starting with '!' up to the first '>'.
                    if (text.startsWith("?", pos))
                    {
                        readUntil("?>");
                    }
                    else if (text.startsWith("!--", pos))
                    {
                        readUntil("-->");
                    }
                    else if (text.startsWith("!", pos))
                    {
                        readUntil(">");
                    }
                    else if (text.startsWith("/", pos))
                    {
                        // readUntil returns the slash and the name, and the slash is cut off.
                        listener.tagEnded(readUntil(">").substring(1).trim());
                    }
                    else
                    {
                        // Anything else is a start tag, with pos on the first character of its
                        // name.
                        readTag();
                    }
                }
            }
            catch (EndOfXMLException e)
            {
                // the whole document is read
            }
        }

        /**
         * Reads attributes until a '>' or '/' outside a value, skipping the whitespace between
         * them. A '/' marks a self-closing tag, which is reported as a start followed by an end.
         */
        private void readTag() throws EndOfXMLException
        {
            String name = readName();
            Hashtable<String, String> attributes = new Hashtable<String, String>();
            while (true)
            {
                char c = next();
                if (c == '>' || c == '/')
                {
                    listener.tagStarted(name, attributes);
                    if (c == '/')
                    {
                        readUntil(">");
                        listener.tagEnded(name);
                    }
                    return;
                }
                if (!Character.isWhitespace(c))
                {
                    // Steps back so the attribute name keeps its first character.
                    pos--;
                    String attribute = readName();
                    // Skips to '=', so spaces around it are allowed.
                    readUntil("=");
                    // The first non-blank character after '=' is taken as the quote, and the value
                    // runs to the next copy of that character. Both quote kinds therefore work: id
                    // = 'x' gives id the value x.
                    char quote = next();
                    while (Character.isWhitespace(quote))
                    {
                        quote = next();
                    }
                    // A repeated attribute keeps its last value.
                    attributes.put(attribute, unescape(readUntil(String.valueOf(quote))));
                }
            }
        }

        /**
         * Reads up to whitespace, '>', '/' or '=', then steps back so the caller sees that stop
         * character. For a tag starting a href, it returns a with pos on the space.
         */
        private String readName() throws EndOfXMLException
        {
            int start = pos;
            char c = next();
            while (!Character.isWhitespace(c) && c != '>' && c != '/' && c != '=')
            {
                c = next();
            }
            pos--;
            return text.substring(start, pos);
        }

        private char next() throws EndOfXMLException
        {
            // Running past the end throws EndOfXMLException, which parse treats as the normal end.
            if (pos >= text.length())
            {
                throw new EndOfXMLException();
            }
            return text.charAt(pos++);
        }

        /** Returns the text up to aEnd and moves past aEnd. */
        private String readUntil(String aEnd) throws EndOfXMLException
        {
            // When aEnd is missing, pos moves to the end before the exception is thrown, so no
            // later read returns text again.
            int end = text.indexOf(aEnd, pos);
            if (end < 0)
            {
                pos = text.length();
                throw new EndOfXMLException();
            }
            String result = text.substring(pos, end);
            pos = end + aEnd.length();
            return result;
        }
    }
}
