/*
 * Checks each channel's InquiryRules against five fixed replies and its fallback. assertCodes
 * parses every reply through forCode(channel).parseResult and compares codes in this order: done,
 * refused, not updated, error, waiting, then getFallbackResult. The channel code is the failure
 * message. The codes are 0 for done, 3 for failed, 2 for processing and 1 for timeout.
 */
package cn.m4399.operate.recharge.inquire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.m4399.operate.Response2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InquiryRulesTest {
    /**
     * DONE and REFUSED both have upstat 1 and differ only in order_stat; NOT_UPDATED has no
     * upstat.
     */
    private static final String DONE = "{stat:'success', upstat:1, order_stat:'1'}";
    /**
     * REFUSED carries msg and error_msg, which the message test expects to be joined.
     */
    private static final String REFUSED = "{stat:'success', upstat:1, order_stat:'0', msg:'card used', error_msg:'!'}";
    private static final String NOT_UPDATED = "{stat:'success', order_stat:'1'}";
    private static final String ERROR = "{stat:'error'}";
    private static final String WAITING = "{stat:'waiting'}";

    private static Response2<Void> parse(String channel, String reply) throws Exception {
        return InquiryRules.forCode(channel).parseResult(new JSONObject(reply));
    }

    private static void assertCodes(String channel, int done, int refused, int notUpdated, int error,
                                    int waiting, int fallback) throws Exception {
        assertEquals(channel, done, parse(channel, DONE).getCode());
        assertEquals(channel, refused, parse(channel, REFUSED).getCode());
        assertEquals(channel, notUpdated, parse(channel, NOT_UPDATED).getCode());
        assertEquals(channel, error, parse(channel, ERROR).getCode());
        assertEquals(channel, waiting, parse(channel, WAITING).getCode());
        assertEquals(channel, fallback, InquiryRules.forCode(channel).getFallbackResult().getCode());
    }

    @Test
    public void eachChannelMapsRepliesToDoneFailedOrProcessing() throws Exception {
        // balance: a missing or error stat fails
        assertCodes("0", 0, 3, 0, 3, 2, 2);
        // QQ and the app channels: only an updated order decides, timeout when polls run out
        assertCodes("39", 0, 3, 2, 2, 2, 1);
        assertCodes("54", 0, 3, 2, 2, 2, 1);
        assertCodes("77", 0, 3, 2, 2, 2, 2);
        assertCodes("126", 0, 3, 2, 2, 2, 2);
        // cards: order_stat alone decides
        assertCodes("222", 0, 3, 0, 2, 2, 2);
        // carrier cards: any stat but success fails, a refused order keeps polling
        assertCodes("161", 0, 2, 2, 3, 3, 2);
    }

    @Test
    public void failureCarriesServerMessageElseGenericText() throws Exception {
        // The failure message is msg followed by error_msg: "card used" plus "!".
        assertEquals("card used!", parse("0", REFUSED).getMessage());
        // A reply with no message fields gives the generic text.
        assertEquals("Payment failed", parse("0", ERROR).getMessage());
        // An unknown channel code has no rules, so forCode returns null.
        assertNull(InquiryRules.forCode("999"));
    }
}
