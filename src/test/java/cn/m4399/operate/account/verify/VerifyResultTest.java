/*
 * Builds a VerifyResult with three add calls and parses getCaptcha back as JSON, checking each
 * value comes through unchanged.
 */
package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The captcha a login retry sends holds every value the passed verification gave.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyResultTest {

    @Test
    public void captchaCarriesEveryValue() throws Exception {
        String captcha = new VerifyResult()
                .add("phone", "13800000000")
                .add("sms_code", "123456")
                .add("type", "1")
                .getCaptcha();

        JSONObject json = new JSONObject(captcha);
        // A length of exactly 3 shows that none of the added pairs was dropped and no extra key
        // was added.
        assertEquals(3, json.length());
        assertEquals("13800000000", json.getString("phone"));
        assertEquals("123456", json.getString("sms_code"));
        assertEquals("1", json.getString("type"));
    }
}
