/*
 * Tests that ZenithJSONParser turns ZPE values into JSON text and back again. One test encodes a
 * nested map and decodes it, expecting an equal map; it also checks that decoding ignores
 * whitespace. Another checks that passing true to jsonDecode gives an ordered associative array
 * that keeps the source key order. The last test checks that a trailing comma, an unclosed list
 * and text after the value each raise MalformedJSONException.
 */
package solnotra.parsers.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

class ZenithJSONParserTest {

    @Test
    void nestedMapAndListSurviveARoundTrip() throws Exception {
        ZPEList list = new ZPEList();
        list.add(new ZPENumber(1));
        list.add(new ZPENumber(2.5));
        list.add(new ZPEBoolean(true));
        // The null element checks that a JSON null decodes back to a Java null, so the decoded
        // list still equals the original one.
        list.add(null);
        ZPEMap inner = new ZPEMap();
        inner.put(new ZPEString("type"), new ZPENumber(6));
        list.add(inner);

        ZPEMap map = new ZPEMap();
        // The text mixes quotes, a newline, a tab and a backslash, so each escape must be written
        // and then read back unchanged.
        map.put(new ZPEString("text"), new ZPEString("say \"hi\"\n\tand \\ bye"));
        map.put(new ZPEString("list"), list);
        map.put(new ZPEString("empty"), new ZPEMap());

        ZenithJSONParser parser = new ZenithJSONParser();
        String json = parser.jsonEncode(map);
        ZPEType back = parser.jsonDecode(json, false);

        assertEquals(map, back);
        // Index 4 is the inner map, the fifth element after 1, 2.5, true and null.
        assertEquals("6", ((ZPEMap) ((ZPEList) ((ZPEMap) back).get(new ZPEString("list"))).get(4))
                .get(new ZPEString("type")).toString());
        // Whitespace around braces, colons and commas is dropped on decode and none is written on
        // encode, so the result is the compact form.
        assertEquals("{\"a\":[1,\"x\"]}", parser.jsonEncode(parser.jsonDecode(" { \"a\" : [ 1 , \"x\" ] } ", false)));
    }

    @Test
    void orderedDecodingKeepsTheKeyOrder() throws Exception {
        ZPEType decoded = new ZenithJSONParser().jsonDecode("{\"b\": 1, \"a\": 2}", true);

        assertInstanceOf(solnotra.zpe.types.ZPEOrderedAssociativeArray.class, decoded);
        assertEquals("[b=>1, a=>2]", decoded.toString());
    }

    @Test
    void malformedTextIsRejected() {
        ZenithJSONParser parser = new ZenithJSONParser();
        assertThrows(MalformedJSONException.class, () -> parser.jsonDecode("{\"a\": 1,}", false));
        assertThrows(MalformedJSONException.class, () -> parser.jsonDecode("[1, 2", false));
        assertThrows(MalformedJSONException.class, () -> parser.jsonDecode("{\"a\": 1} trailing", false));
    }
}
