/*
 * Supplies the script functions that write a value as JSON text and read JSON, CSV and XML text
 * back into maps, lists and strings. Each function is a nested class: its constructor passes the
 * category, parameter text, return type, minimum argument count and help entry up to
 * YASSFunctions, and its run method receives the evaluated arguments and the runtime. Arguments
 * are read as text with text(a, i), and plain text results are wrapped with str. JSON and XML
 * parse failures surface as ZPERuntimeException, so a script sees one kind of error whichever
 * parser failed.
 */
package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Internal functions of the Data format category: JSON (through ZenithJSONParser), CSV and XML.
 */
final class YASSFunctionsData {

    private YASSFunctionsData() {
    }

    /**
     * Builds fresh instances on each call, and List.of returns an unmodifiable list.
     */
    static List<YASSFunctions> functions() {
        return List.of(new json_encode(), new csv_decode(), new json_decode(), new xml_decode());
    }

    abstract static class DataFunction extends YASSFunctions {
        DataFunction(String parameters, byte returnType, int minimumArguments, String entry) {
            super("Data format", parameters, returnType, minimumArguments, entry);
        }
    }

    static final class json_encode extends DataFunction {
        json_encode() {
            super("(mixed value)", STRING, 1, "Returns the value (usually a map or list) written as JSON text.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            // Only the first argument is encoded, and a new parser is made for each call, so calls
            // share no parser state.
            return str(new ZenithJSONParser().jsonEncode(a[0]));
        }
    }

    static final class json_decode extends DataFunction {
        json_decode() {
            super("(string json)", MIXED, 1, "Reads the JSON text and returns its value: objects become maps, arrays lists.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            try {
                return new ZenithJSONParser().jsonDecode(text(a, 0), false);
            } catch (MalformedJSONException e) {
                // The parser's message is kept, so the script error still says where the JSON went
                // wrong.
                throw new ZPERuntimeException("The text is not valid JSON: " + e.getMessage());
            }
        }
    }

    static final class csv_decode extends DataFunction {
        csv_decode() {
            super("(string csv, string separator = \",\")", LIST, 1, "Reads CSV text and returns a list of rows, each a list of its fields as text. "
                    + "Fields may be quoted with \"; a quoted field may hold separators, line breaks and \"\" for a quote.");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            String s = text(a, 0);
            String separator = a.length > 1 ? text(a, 1) : ",";
            // The loop below compares one char at a time, so an empty or longer separator is
            // refused here.
            if (separator.length() != 1) {
                throw new ZPERuntimeException("csv_decode needs a separator of one character.");
            }
            char sep = separator.charAt(0);
            ZPEList rows = new ZPEList();
            ZPEList row = new ZPEList();
            StringBuilder field = new StringBuilder();
            // Set between an opening and a closing quote, and while set, separators and line
            // breaks are field text. A quote may open anywhere in a field and the quote marks are
            // never stored, so a"b,c"d reads as the single field ab,cd.
            boolean quoted = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (quoted) {
                    if (c != '"') {
                        field.append(c);
                    } else if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else if (c == '"') {
                    quoted = true;
                } else if (c == sep) {
                    row.add(str(field.toString()));
                    field.setLength(0);
                } else if (c == '\n' || c == '\r') {
                    // A carriage return followed by a line feed counts as one break, so CRLF text
                    // gives no extra rows. A lone carriage return also ends a row.
                    if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                        i++;
                    }
                    row.add(str(field.toString()));
                    field.setLength(0);
                    // Each line break closes the row, so a blank line gives a row holding one
                    // empty field rather than an empty row.
                    rows.add(row);
                    row = new ZPEList();
                } else {
                    field.append(c);
                }
            }
            // The last row needs no line break after it; a final line break adds no empty row.
            if (field.length() > 0 || row.size() > 0) {
                row.add(str(field.toString()));
                rows.add(row);
            }
            return rows;
        }
    }

    static final class xml_decode extends DataFunction {
        xml_decode() {
            super("(string xml)", MAP, 1, "Reads XML text and returns its root element as a map with the keys name (the tag), "
                    + "attributes (a map), text (the element's own text, trimmed) and children (a list of such maps).");
        }

        @Override
        ZPEType run(ZPEType[] a, ZPERuntimeEnvironment runtime) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // No document type definitions, so no outside entities are ever read.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // Secure processing asks the parser to limit its resource use. A factory that does
                // not support one of these features throws ParserConfigurationException, which the
                // catch below turns into a script error.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // The text is read through a StringReader, so no file or URL is opened. Only the
                // root element is kept, so comments outside it are dropped.
                Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text(a, 0)))).getDocumentElement();
                return toMap(root);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new ZPERuntimeException("The text is not valid XML: " + e.getMessage());
            }
        }

        private static ZPEMap toMap(Element e) {
            ZPEMap attributes = new ZPEMap();
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                // Names and values are both stored as text. The map follows the order of the
                // NamedNodeMap, which the DOM does not tie to the source order.
                attributes.put(str(attrs.item(i).getNodeName()), str(attrs.item(i).getNodeValue()));
            }
            ZPEList children = new ZPEList();
            StringBuilder text = new StringBuilder();
            // Walks only direct children. Elements become child maps in document order, while text
            // and CDATA pieces are joined, so <a>x<b/>y</a> gives the text "xy" with b as its only
            // child. Comments are skipped.
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element child) {
                    children.add(toMap(child));
                } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(n.getNodeValue());
                }
            }
            ZPEMap out = new ZPEMap();
            out.put(str("name"), str(e.getTagName()));
            out.put(str("attributes"), attributes);
            // Only the ends of the joined text are stripped, so an element holding only
            // indentation gets an empty text.
            out.put(str("text"), str(text.toString().strip()));
            out.put(str("children"), children);
            return out;
        }
    }
}
