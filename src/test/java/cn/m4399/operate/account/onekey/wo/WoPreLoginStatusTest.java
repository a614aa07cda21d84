package cn.m4399.operate.account.onekey.wo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A pre-login status is valid only with result code 0, and only until its fixed expiry.
 */
public class WoPreLoginStatusTest {

    @Test
    public void validUntilItsFixedExpiry() throws Exception {
        WoPreLoginStatus status = WoPreLoginStatus.parse(
                "{resultCode:0,resultData:{accessCode:'a1',mobile:'186****0000',expires:60}}");
        assertTrue(status.isValid());
        // The fixed EXPIRE_SECONDS, set last, counts as milliseconds whatever "expires" says.
        Thread.sleep(300);
        assertFalse(status.isValid());
    }

    @Test
    public void failedIsNotValid() {
        assertFalse(WoPreLoginStatus.parse(
                "{resultCode:10021,resultData:{accessCode:'a1',expires:60}}").isValid());
        assertFalse(WoPreLoginStatus.parse("not json").isValid());
    }
}
