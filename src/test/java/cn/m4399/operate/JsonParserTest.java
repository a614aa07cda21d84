/*
 * Checks JsonParser.fromJson, which turns JSON text into a bean, array or single value of the
 * requested class, and Json.toJson, which turns an object back into maps and lists. The Bean
 * fields cover each kind of target type the parser fills: strings, numbers, booleans, enums,
 * lists, arrays of beans, maps and sets. Malformed text is rejected with IllegalArgumentException,
 * except text that does not balance as an object, which yields null.
 */
package cn.m4399.operate;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JsonParserTest {

    public enum Kind { SMALL, LARGE }

    public static class Item {
        public String name;
    }

    public static class Bean {
        public String name;
        public int count;
        public long big;
        public double ratio;
        public boolean on;
        public Kind kind;
        public List<String> tags;
        public Item[] items;
        public Map<String, Integer> scores;
        public Set<Long> ids;
        /**
         * Has a default so the tests can see that parsing and serializing leave it alone.
         */
        public String note = "kept";
    }

    @Test
    public void jsonTextBecomesABeanWithListsMapsEnumsNumbersStringsAndSets() {
        // The input tests the coercions: 3.0 becomes the int 3, the quoted "12345678901" becomes a
        // long, [7,7,8] becomes the set {7, 8}, the unknown key is skipped, and surrounding spaces
        // are allowed.
        Bean bean = (Bean) JsonParser.fromJson(" {\"name\":\"box\",\"count\":3.0,\"big\":\"12345678901\",\"ratio\":1.5,"
                + "\"on\":true,\"kind\":\"LARGE\",\"tags\":[\"a\",\"b\"],\"items\":[{\"name\":\"i1\"},{\"name\":\"i2\"}],"
                + "\"scores\":{\"x\":1,\"y\":2},\"ids\":[7,7,8],\"unknown\":1} ", Bean.class);

        assertEquals("box", bean.name);
        assertEquals(3, bean.count);
        assertEquals(12345678901L, bean.big);
        assertEquals(1.5, bean.ratio, 0);
        assertTrue(bean.on);
        assertEquals(Kind.LARGE, bean.kind);
        assertEquals(Arrays.asList("a", "b"), bean.tags);
        assertEquals(2, bean.items.length);
        assertEquals("i2", bean.items[1].name);
        assertEquals(2, (int) bean.scores.get("y"));
        assertEquals(2, bean.scores.size());
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), bean.ids);
        // a field the text does not name keeps its own value
        assertEquals("kept", bean.note);
    }

    @Test
    public void topLevelArraysAndPlainValuesConvertToo() {
        // Primitive arrays, boxed numbers, bare strings and enum names convert at the top level;
        // empty text gives null.
        assertArrayEquals(new int[]{1, 2, 3}, (int[]) JsonParser.fromJson("[1,2,3]", int[].class));
        assertEquals(42L, JsonParser.fromJson("42", Long.class));
        assertEquals("plain", JsonParser.fromJson("plain", String.class));
        assertEquals(Kind.SMALL, JsonParser.fromJson("SMALL", Kind.class));
        assertNull(JsonParser.fromJson("", Bean.class));
    }

    @Test
    public void textThatIsNotJsonIsRejected() {
        // unbalanced: not taken as an object, so nothing converts it
        assertNull(JsonParser.fromJson("{\"name\":\"box\"", Bean.class));
        try {
            // A missing colon between key and value.
            JsonParser.fromJson("{\"name\" \"box\"}", Bean.class);
            fail("malformed object accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A missing comma between array elements.
            JsonParser.fromJson("[1 2]", int[].class);
            fail("malformed array accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An enum name the type does not declare.
            JsonParser.fromJson("{\"kind\":\"HUGE\"}", Bean.class);
            fail("unknown enum name accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void beansSerializeToMapsOfTheirNonNullFields() {
        // name stays null, count stays 0, and the single Item has a null name.
        Bean bean = new Bean();
        bean.kind = Kind.SMALL;
        bean.tags = Collections.singletonList("t");
        bean.items = new Item[]{new Item()};
        @SuppressWarnings("unchecked")
        Map<String, Object> json = (Map<String, Object>) Json.toJson(bean);

        assertEquals("SMALL", json.get("kind"));
        assertEquals(Collections.singletonList("t"), json.get("tags"));
        // Nested beans become maps too, and an Item whose only field is null becomes an empty map;
        // the primitive count appears as 0 because it is never null, and the null name is left
        // out.
        assertEquals(Collections.singletonList(Collections.emptyMap()), json.get("items"));
        assertEquals(0, json.get("count"));
        assertEquals("kept", json.get("note"));
        assertFalse(json.containsKey("name"));
        // Primitive arrays serialize to lists of boxed values.
        assertEquals(Arrays.asList(1, 2), Json.toJson(new int[]{1, 2}));
    }
}
