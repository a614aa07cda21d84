/*
 * Parses JSON fixtures into ConfigModel and UserInfo and checks the mapping. It covers which
 * fields are read from an answer, which keep their defaults and how later partial JSON merges into
 * what was already parsed. ConfigModel goes through isSuccess on the whole body, then parseBody on
 * its result object, then initConfigs with a switch update. UserInfo goes through parse, isValid
 * and toUser, followed by a second, partial parse.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreModelsTest {

    /**
     * Fixture answer with eight sections under result; statistics, coupon and dujia are left out
     * so that their defaults can be checked.
     */
    private static final String CONF = "{\"code\":200,\"message\":\"ok\",\"result\":{"
            + "\"basic\":{\"name\":\"Demo Game\"},"
            + "\"game\":{\"key\":\"k1\",\"uin\":\"u9\",\"game_id\":1201,\"forum_id\":77,\"has_forum\":true},"
            + "\"gamebox\":{\"gift_action\":\"gift\",\"gift_wap\":\"https://g.example/gift\",\"required\":true},"
            + "\"assist\":{\"basic\":true,\"update\":\"ping.example\"},"
            + "\"fab\":{\"enabled\":true,\"url\":\"https://uc.example\",\"width\":48,\"height\":48},"
            + "\"maintain\":{\"enabled\":true,\"state\":false,\"title\":\"Down\"},"
            + "\"health\":{\"enabled\":true,\"buttons\":[{\"name\":\"Quit\",\"action\":\"exit_game\"}]},"
            + "\"pay\":{\"enabled\":true}}}";

    @Test
    public void configReadsConfThenSwitchesAndKeepsDefaults() throws Exception {
        JSONObject body = new JSONObject(CONF);
        ConfigModel config = new ConfigModel();
        // isSuccess takes the HTTP status and the whole body, while parseBody takes only the
        // result object.
        assertTrue(config.isSuccess(200, body));
        config.parseBody(body.getJSONObject("result"));

        assertEquals("Demo Game", config.basic.name);
        assertEquals(1201, config.game.gameId);
        assertEquals(77, config.game.forumId);
        assertTrue(config.game.hasForum);
        // gamebox and gameBox are the same object, so either name reads the same parsed section.
        assertSame(config.gamebox, config.gameBox);
        assertTrue(config.gameBox.required);
        assertEquals("https://g.example/gift", config.gamebox.giftWap);
        assertEquals("ping.example", config.assist.update);
        assertEquals(48, config.fab.height);
        assertEquals("exit_game", config.health.buttons[0].action);
        // Missing fields and sections keep their defaults.
        assertEquals(100, config.assist.fluentPing);
        assertEquals(3, config.health.failTimes);
        assertEquals(60, config.statistics.maintain);
        assertEquals("", config.coupon.url);
        assertFalse(config.dujia.enabled);

        // func-switch changes only what it names.
        config.initConfigs(new JSONObject("{\"pay\":{\"enabled\":false},\"dujia\":{\"enabled\":true}}"));
        // The update turns pay off and turns dujia on from its default false; fab and maintain
        // keep the values parseBody set.
        assertFalse(config.pay.enabled);
        assertTrue(config.dujia.enabled);
        assertTrue(config.fab.enabled);
        assertEquals("Down", config.maintain.title);
    }

    @Test
    public void configRejectsFailedOrEmptyAnswers() throws Exception {
        ConfigModel config = new ConfigModel();
        // Three rejections: a body code of 500, a body with no result, and an HTTP status of 500
        // even when the body is complete.
        assertFalse(config.isSuccess(200, new JSONObject("{\"code\":500,\"result\":{}}")));
        assertFalse(config.isSuccess(200, new JSONObject("{\"code\":200}")));
        assertFalse(config.isSuccess(500, new JSONObject(CONF)));
    }

    @Test
    public void userReadsAccountBody() throws Exception {
        UserInfo user = new UserInfo();
        // A fresh UserInfo is invalid; after parse it becomes valid.
        assertFalse(user.isValid());

        user.parse(new JSONObject("{\"uid\":\"1001\",\"username\":\"player1\",\"nick\":\"P\","
                + "\"state\":\"st-1\",\"token\":\"t-1\",\"access_token\":\"a-1\","
                + "\"activated\":true,\"vip_level\":2,\"idcard_state\":1}"));
        assertTrue(user.isValid());
        assertEquals("1001", user.userId);
        assertEquals("player1", user.uname);
        assertEquals("a-1", user.getAccessToken());
        // phone is absent from the answer and reads as an empty string, not null.
        assertEquals("", user.phone);
        User pub = user.toUser();
        // The public User built by toUser must expose the same seven values; comparing them as one
        // array reports all mismatches together.
        assertArrayEquals(new Object[]{"1001", "player1", "P", "st-1", true, 2, 1},
                new Object[]{pub.getUid(), pub.getName(), pub.getNick(), pub.getState(),
                        pub.isActivated(), pub.getVipState(), pub.getIdCardState()});

        // A later answer without the state keeps the state held.
        user.parse(new JSONObject("{\"uid\":\"1001\",\"nick\":\"Q\"}"));
        assertEquals("st-1", user.state);
        // nick takes the new value, while the state missing from this answer is not cleared.
        assertEquals("Q", user.nick);
        // An anonymous subclass with only uid set stays invalid, so uid alone does not make a user
        // valid.
        assertFalse(new UserInfo() {{ uid = "1"; }}.isValid());
    }
}
