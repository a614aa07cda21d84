/*
 * Runs InquiryPoller against StubServer. postOrder creates an order through the notify endpoint
 * and reads inquiry_url from the JSON reply, and the stub's mark endpoint can set an order to
 * paid. poll starts the poller, then alternates two real seconds of sleep with one second of
 * main-looper time for up to 12 rounds, stopping once collect has a result. Each test checks the
 * single report and how many polls remain.
 */
package cn.m4399.operate.recharge.inquire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.NetworkConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InquiryPollerTest {
    private static final String NOTIFY = "https://pay.vendor.example/sdk_pay_notify.php";

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        NetworkConfig.init(RuntimeEnvironment.getApplication());
    }

    // Posts an order of the channel and returns its inquiry address.
    private static String postOrder(String channel, String mark) {
        // Returns an empty string if the reply has no inquiry_url.
        return HttpRequest2.post().setUrl(NOTIFY).addBodyParam("ac", "api").addBodyParam("uid", "u1")
                .addBodyParam("mark", mark).addBodyParam("pay_type", channel).addBodyParam("token", "t")
                .addBodyParam("sdk_sign", "0123456789abcdef").execute().getJsonBody().optString("inquiry_url");
    }

    // Runs the poller, letting each request finish before its one-second check.
    private static List<Response2<Void>> poll(InquiryPoller poller, final List<Response2<Void>> results) throws Exception {
        poller.schedulePoll();
        for (int i = 0; i < 12 && results.isEmpty(); i++) {
            // With 12 rounds of 2 s of real sleep, a poll that never reports gives up after about
            // 24 s.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return results;
    }

    private static Callback<Void> collect(final List<Response2<Void>> results) {
        return new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response) {
                results.add(response);
            }
        };
    }

    @Test
    public void stopsOnTheFirstFinalAnswer() throws Exception {
        String url = postOrder("77", "poll-paid");
        HttpRequest2.post().setUrl("https://pay.vendor.example/stub/pay/mark")
                .addBodyParam("order", url.substring(url.lastIndexOf('=') + 1)).addBodyParam("state", "paid").execute();
        List<Response2<Void>> results = new ArrayList<>();
        // Five polls are allowed; the order is already paid, so the first answer is final.
        InquiryPoller poller = new InquiryPoller(5, url, InquiryRules.forCode("77"), collect(results));

        poll(poller, results);
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getCode());
        // Only one of the five polls was used.
        assertEquals(4, poller.getRemainingPolls());
    }

    @Test
    public void unpaidOrderFallsBackWhenPollsRunOut() throws Exception {
        String url = postOrder("39", "poll-unpaid");
        List<Response2<Void>> results = new ArrayList<>();
        // Two polls on an order that stays unpaid: both are used, and the report is the rule's
        // fallback.
        InquiryPoller poller = new InquiryPoller(2, url, InquiryRules.forCode("39"), collect(results));

        poll(poller, results);
        assertEquals(1, results.size());
        // The QQ rule times out (1) where the others keep processing.
        assertEquals(1, results.get(0).getCode());
        assertEquals(0, poller.getRemainingPolls());
    }
}
