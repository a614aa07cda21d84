/*
 * Feeds PayConfig a JSON pay body and checks which channels it keeps, their rank order and the
 * defaults it derives. isSuccess is checked on the wrapped reply before parseBody reads the same
 * body.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayConfigTest {
    @Test
    public void keepsSupportedChannelsSortedByRank() throws Exception {
        PayConfig config = new PayConfig();
        JSONObject body = new JSONObject("{pay:{game_union:'g1', channels:{"
                + "'126':{name:'WeChat', rank:3, intro:'scan to pay'},"
                + "'999':{name:'unknown', rank:0},"
                + "'54':{name:'App', rank:1},"
                + "'39':'not an object',"
                + "'161':{name:'Mobile', rank:3}}}}");
        assertTrue(config.isSuccess(200, new JSONObject().put("result", body)));
        config.parseBody(body);

        // Of the five entries only three remain: '999' (rank 0) and '39' (not an object) are
        // dropped, and '54' at rank 1 leads the two rank-3 entries.
        assertEquals(3, config.getChannels().size());
        assertEquals("54", config.getChannels().get(0).id);
        assertEquals(3, config.getChannels().get(1).rank);
        assertEquals(3, config.getChannels().get(2).rank);
        assertEquals("54", config.defaultChannel);
        assertNull(config.findChannel("999"));
        // Only '126' carries an intro, and the body sets no lifetime, so 48 comes from the config
        // itself.
        assertEquals(1, config.getHelpChannels().size());
        assertEquals(48, config.orderLifetime);
        assertFalse(config.hasNoChannels());
    }

    @Test
    public void noUsableChannelLeavesConfigEmpty() throws Exception {
        PayConfig config = new PayConfig();
        assertFalse(config.isSuccess(200, new JSONObject("{result:{}}")));
        // Channel '7' has a rank but no name, and it leaves neither a channel nor a default.
        config.parseBody(new JSONObject("{pay:{channels:{'7':{rank:1}}}}"));
        assertTrue(config.hasNoChannels());
        assertNull(config.defaultChannel);
    }
}
