/*
 * Feeds server bodies for each response code through OauthModel the way the network layer does:
 * isSuccess first, then parseBody on "result". The test then checks which branch flag is set and
 * which nested model or URLs are filled. Codes the model does not accept come back as null from
 * the parse helper.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * OauthModel sorts each server code into the branch LoginManager takes: logged in, verify,
 * sync UI or web login URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class OauthModelTest {

    // As the network layer drives a parser: isSuccess sees the body, parseBody its "result".
    private static OauthModel parse(String json) throws Exception {
        JSONObject body = new JSONObject(json);
        OauthModel model = new OauthModel();
        if (model.isSuccess(200, body)) {
            JSONObject result = body.optJSONObject("result");
            // A body with no result object is passed whole to parseBody.
            model.parseBody(result != null ? result : body);
        } else {
            // A null model marks a code that isSuccess rejected, which otherCodesFail checks for.
            model = null;
        }
        return model;
    }

    @Test
    public void loginDoneCodesCarryTheUser() throws Exception {
        for (int code : new int[]{100, 200}) {
            // The JSON uses unquoted keys and single quotes, which the lenient org.json parser
            // accepts. Codes 100 and 200 both mean the login is done.
            OauthModel m = parse("{code:" + code + ",result:{uid:'7',state:'s7',username:'amy'}}");
            assertTrue(m.isLoginOk());
            assertFalse(m.needsVerify() || m.needsSyncUi());
            assertTrue(m.user.isLoggedIn());
            assertEquals("amy", m.user.username);
        }
    }

    @Test
    public void verifyCodesCarryTheVerifyModel() throws Exception {
        // For 101 the user sits under result.user next to the verify fields, so the model carries
        // both the uid and a verify model.
        OauthModel m = parse("{code:101,message:'check',result:{user:{uid:'7',state:'s7'},"
                + "url:'https://m.gameapi.example/captcha/click-get.html',ab_id:'a1',type:0}}");
        assertTrue(m.needsVerify());
        assertFalse(m.isLoginOk());
        assertEquals("7", m.user.uid);
        assertNotNull(m.verifyModel);

        for (int code : new int[]{103, 104}) {
            // 103 and 104 carry no user, so a verify model is set while the user stays logged out.
            m = parse("{code:" + code + ",result:{url:'u',ab_id:'a',type:1}}");
            assertTrue(m.needsVerify());
            assertNotNull(m.verifyModel);
            assertFalse(m.user.isLoggedIn());
        }
    }

    @Test
    public void syncCodesCarryTheSyncModel() throws Exception {
        for (int code : new int[]{102, 10219}) {
            OauthModel m = parse("{code:" + code + ",result:{user:{uid:'7',state:'s7'},"
                    + "config:{title:'t',content:'c',account:'amy',nickname:'A',btn_ok:{name:'Go'}}}}");
            assertTrue(m.needsSyncUi());
            assertFalse(m.needsVerify() || m.isLoginOk());
            assertTrue(m.user.isLoggedIn());
            assertEquals("amy", m.syncUiModel.account);
            assertEquals("Go", m.syncUiModel.okText);
        }
    }

    @Test
    public void webLoginCodesCarryTheUrls() throws Exception {
        for (int code : new int[]{607, 608}) {
            // 607 and 608 set none of the three flags and carry the four login URLs: web main and
            // backup, and the phone ones as smsMain and smsBackup.
            OauthModel m = parse("{code:" + code + ",result:{login_url:'m',login_url_backup:'b',"
                    + "login_url_phone:'pm',login_url_backup_phone:'pb'}}");
            assertFalse(m.isLoginOk() || m.needsVerify() || m.needsSyncUi());
            assertEquals("m", m.webMainUrl);
            assertEquals("b", m.webBackupUrl);
            assertEquals("pm", m.smsMainUrl);
            assertEquals("pb", m.smsBackupUrl);
        }
    }

    @Test
    public void otherCodesFail() throws Exception {
        // 500 and 0 are both rejected by isSuccess, so parse returns null.
        assertNull(parse("{code:500,message:'busy'}"));
        assertNull(parse("{code:0}"));
    }
}
