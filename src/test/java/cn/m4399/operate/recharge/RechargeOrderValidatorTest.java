/*
 * Checks that startPayment refuses bad orders synchronously: by the time it returns, the listener
 * has fired exactly once. setUp builds a host activity, places a pay config with the single
 * channel "126" straight into RechargeManager's rechargeData, and logs a user in. login replaces
 * the ActivityStack user with one that has only uid and state set.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RechargeOrderValidatorTest {
    private FragmentActivity activity;
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        new AppContext.TransitionConfig(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PayConfig config = new PayConfig();
        // org.json accepts the single quotes and unquoted keys used here.
        config.parseBody(new JSONObject("{pay:{channels:{'126':{name:'WeChat', rank:1}}}}"));
        RechargeManager.getInstance().rechargeData.payConfig = config;
        login("42", "state-1");
    }

    private static void login(String uid, String state) {
        UserInfo user = new UserInfo();
        user.uid = uid;
        user.state = state;
        ActivityStack.getInstance().setUser(user);
    }

    // Starts the payment of the order; a refused one reports at once.
    private Object[] pay(Order order) {
        // Cleared first, so each call returns only its own report.
        results.clear();
        RechargeManager.getInstance().startPayment(activity, ProgressDialog.showProgress(activity, ResUtils.stringId("m4399_ope_loading")), order,
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean ok, int code, String message) {
                        results.add(new Object[]{ok, code, message});
                    }
                });
        // Exactly one report must already exist, which shows the refusal happened without waiting
        // for anything.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void refusesBadMarkAmountAndCommodityWithCode5() {
        // The mark here is 34 characters long.
        assertEquals("The order mark is too long", pay(new Order(6, "m123456789012345678901234567890123"))[2]);
        Object[] illegal = pay(new Order(6, "mark*1"));
        assertEquals(5, illegal[1]);
        // The message for an illegal character ends with that character, here "*".
        assertTrue(((String) illegal[2]).endsWith("*"));
        assertEquals(5, pay(new Order(0, "mark-1"))[1]);
        // Amounts of 0 and 50001 are both refused.
        assertEquals(false, pay(new Order(50001, "mark-1"))[0]);
        assertEquals("The commodity name is too long",
                pay(new Order(6, "mark-1").commodity("123456789012345678901"))[2]);
    }

    @Test
    public void refusesMissingUserWithCode7() {
        // Empty uid and state count as no login and give code 7.
        login("", "");
        Object[] result = pay(new Order(6, "mark-1"));
        assertEquals(7, result[1]);
        assertEquals("Please log in before recharging", result[2]);
    }
}
