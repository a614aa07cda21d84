/*
 * Checks ResultParser.parseResult, which splits 'key={value}' entries separated by ';' into a map,
 * and the fixed map it returns for input it cannot parse.
 */
package cn.m4399.operate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {

    @Test
    public void resultTextSplitsIntoKeysAndBracedValues() {
        Map<String, String> map = ResultParser.parseResult("resultStatus={9000};memo={done};result={a=1&b={2}}");
        assertEquals("9000", map.get(ResultParser.RESULT_STATUS));
        assertEquals("done", map.get(ResultParser.MEMO));
        // the value runs to the entry's last brace
        assertEquals("a=1&b={2}", map.get(ResultParser.RESULT));
        assertEquals(3, map.size());
    }

    @Test
    public void unparsableResultGivesTheCanceledMap() {
        // An unbraced value and null both give the canceled map: the status and memo come from
        // CANCELED's fields, and the result is empty.
        for (String bad : new String[]{"resultStatus=9000", null}) {
            Map<String, String> map = ResultParser.parseResult(bad);
            assertEquals(String.valueOf(com.alipay.sdk.app.n.CANCELED.a), map.get(ResultParser.RESULT_STATUS));
            assertEquals(com.alipay.sdk.app.n.CANCELED.b, map.get(ResultParser.MEMO));
            assertEquals("", map.get(ResultParser.RESULT));
        }
    }
}
