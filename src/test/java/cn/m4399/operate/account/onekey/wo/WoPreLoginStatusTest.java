/*
 * Parses carrier pre-login JSON with WoPreLoginStatus.parse and checks isValid against the clock
 * and the result code.
 */
package cn.m4399.operate.account.onekey.wo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A pre-login status stays valid for the "expires" seconds the carrier gave, and only with
 * result code 0.
 */
public class WoPreLoginStatusTest {

    @Test
    public void validForItsExpiresSeconds() throws Exception {
        WoPreLoginStatus status = WoPreLoginStatus.parse(
                "{resultCode:0,resultData:{accessCode:'a1',mobile:'186****0000',expires:1}}");
        // expires is 1 second: still valid at 300 ms, no longer valid after 1200 ms in all.
        assertTrue(status.isValid());
        Thread.sleep(300);
        assertTrue(status.isValid());
        Thread.sleep(900);
        assertFalse(status.isValid());
    }

    @Test
    public void failedOrEmptyIsNotValid() {
        assertFalse(WoPreLoginStatus.parse(
                "{resultCode:10021,resultData:{accessCode:'a1',expires:60}}").isValid());
        assertFalse(WoPreLoginStatus.parse("{resultCode:0}").isValid());
        // Missing resultData and text that is not JSON still give a status object whose isValid is
        // false, rather than null or an exception.
        assertFalse(WoPreLoginStatus.parse("not json").isValid());
    }
}
