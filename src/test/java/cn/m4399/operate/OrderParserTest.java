/*
 * Checks OrderParser's response rules on small JSON objects. A parser is built by chaining add
 * calls, and the tests show check failing whenever any one of its rules fails. The cases cover
 * matching a value at a key, requiring a nested path to exist, requiring a non-empty value, and
 * requiring a value of a given Java type.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderParserTest {

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void valueAndPathRules() throws Exception {
        // The path "result", "pay" names the key pay inside the object under result.
        OrderParser parser = new OrderParser().addValue(200, "code").addExists("result", "pay");
        assertTrue(parser.check(json("{\"code\":200,\"result\":{\"pay\":{}}}")));
        // A string "200" equals 200.
        assertTrue(parser.check(json("{\"code\":\"200\",\"result\":{\"pay\":0}}")));
        assertFalse(parser.check(json("{\"code\":201,\"result\":{\"pay\":{}}}")));
        assertFalse(parser.check(json("{\"code\":200,\"result\":{}}")));
        // The path's parent is missing.
        assertFalse(parser.check(json("{\"code\":200}")));
    }

    @Test
    public void notEmptyAndTypeRules() throws Exception {
        OrderParser notEmpty = new OrderParser().addNotEmpty("result");
        assertTrue(notEmpty.check(json("{\"result\":{\"a\":1}}")));
        assertFalse(notEmpty.check(json("{\"result\":\"\"}")));
        // An empty array, an empty string, a JSON null and a missing key all count as empty.
        assertFalse(notEmpty.check(json("{\"result\":[]}")));
        assertFalse(notEmpty.check(json("{\"result\":null}")));
        assertFalse(notEmpty.check(json("{}")));

        // Unlike the value rule, the type rule is strict: the string "3" is not an Integer.
        OrderParser type = new OrderParser().addType(Integer.class, "count");
        assertTrue(type.check(json("{\"count\":3}")));
        assertFalse(type.check(json("{\"count\":\"3\"}")));
    }
}
