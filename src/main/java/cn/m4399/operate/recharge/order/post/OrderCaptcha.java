/*
 * Shows a dialog where the user types an image captcha before an order request is retried.
 * initViews binds the input and message views and loads the first image, and tapping the image
 * reloads it. Each load stores the Set-Cookie value in sessionCookie. Submitting sends that value
 * back as the Cookie header, together with the typed text and the user's uid and token. Subclasses
 * receive onCaptchaResult with 0 once the server answers stat success and with 1 when the user
 * cancels; any other answer reloads the image and shows a message.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.Callback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressStyler;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    /**
     * Set by each successful image load and read by submitCaptcha. It is still null before the
     * first load succeeds.
     */
    private String sessionCookie;

    /**
     * Bound in initViews, which must run before refreshCaptcha or submitCaptcha use this field.
     */
    private EditText captchaInput;
    private TextView messageView;

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.DialogParams()
                .setLayoutRes(ResUtils.getLayoutId("m4399_pay_order_catpcha_dialog"))
                .setWidthRes(ResUtils.getDimenId("m4399_dialog_width_normal")));
        // The positive slot carries the cancel label and reports 1 before closing. The negative
        // slot carries the confirm label and submits only when a network is available; otherwise
        // it shows a toast.
        params.setPositiveText(ResUtils.getStringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCaptchaResult(1);
                        dismiss();
                    }
                })
                .setNegativeText(ResUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (ActivityUtils.isNetworkAvailable()) {
                                    submitCaptcha();
                                } else {
                                    Toaster2.show(ResUtils.getStringId("m4399_pay_captcha_error_network"));
                                }
                            }
                        });
    }

    private void showMessageRes(int resId) {
        showMessage(ResUtils.getText(resId));
    }

    private void showMessage(String message) {
        // Looks the views up by id instead of using the bound fields, then makes the message
        // visible and empties the input so the user must retype after any error.
        TextView messageView = (TextView) findViewById(ResUtils.getId("m4399_pay_captcha_message"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        // Clear edittext.
        TextView captcha = (TextView) findViewById(ResUtils.getId("m4399_pay_captcha_edt"));
        captcha.setText("");
    }

    private void refreshCaptcha() {
        // Clearing the input means text typed for the previous image is not submitted against the
        // new one.
        captchaInput.setText("");
        // Hide error message.
        messageView.setVisibility(View.INVISIBLE);
        // Add a progress for refresh
        setBusy(true);
        messageView.setText(ResUtils.getStringId("m4399_pay_captcha_msg_requesting"));
        // Request a new captcha image.
        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        // Each image request carries the current time, so no two requests send identical
        // parameters.
        params.put("time", String.valueOf(System.currentTimeMillis()));

        HttpRequest2.post()
                .setUrl("https://pay.vendor.example/sdk_pay_notify.php")
                .addBodyParams(params)
                .executeAsync(new Callback<HttpResponse2>() {
                    @Override
                    public void onResult(Response2<HttpResponse2> response) {
                        // A failed request and an unusable reply both show the same failure
                        // message. In every case, setBusy(false) below restores the views.
                        if (!response.isSuccess()) {
                            showMessageRes(ResUtils.getStringId("m4399_pay_captcha_msg_request_failed"));
                        } else {
                            // Bitmap and cookie.
                            CaptchaResponse reply = new CaptchaResponse(response.getData());
                            if (reply.isValid()) {
                                ImageView captcha = (ImageView) findViewById(ResUtils.getId("m4399_pay_captcha_iv"));
                                captcha.setImageBitmap(reply.image);
                                // The image and its cookie are stored together, so the cookie sent
                                // on submit matches the image on screen.
                                sessionCookie = reply.cookie;
                            } else {
                                showMessageRes(ResUtils.getStringId("m4399_pay_captcha_msg_request_failed"));
                            }
                        }
                        // Recover views.
                        setBusy(false);
                    }
                });
    }

    private void submitCaptcha() {
        CharSequence value = captchaInput.getText();
        // Input shorter than four characters is rejected locally; for example, abc shows the
        // length message and nothing is sent.
        if (TextUtils.isEmpty(value) || value.length() < 4) {
            showMessageRes(ResUtils.getStringId("m4399_pay_captcha_error_length"));
            return;
        }

        // messageView show the progress text.
        messageView.setText(ResUtils.getStringId("m4399_pay_captcha_msg_validating"));
        // Add a progress for refresh
        setBusy(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(value));
        UserInfo user = ActivityStack.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("token", user.token);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        // The cookie from the latest image load goes into the Cookie header of the check request.
        HttpRequest2.post()
                .setUrl("https://pay.vendor.example/sdk_pay_notify.php")
                .addBodyParams(params)
                .addHeader("Cookie", sessionCookie)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        // A failed request counts as a reply without stat.
                        JSONObject json = response.isSuccess() ? response.getData().getJson() : new JSONObject();
                        // Recover views; a refresh started below sets them busy until it ends.
                        setBusy(false);
                        // A missing stat falls back to error, so only an explicit success reports
                        // 0 and closes the dialog. Every other reply, including a failed request,
                        // goes to the else branch.
                        if ("success".equals(json.optString("stat", "error"))) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // refreshCaptcha hides the message view, so showMessage must run after
                            // it for the tip to stay visible. The tip is the server's msg, or the
                            // network-error text when there is none.
                            refreshCaptcha();
                            String tip = json.optString("msg",
                                    ResUtils.getText(ResUtils.getStringId("m4399_pay_captcha_error_network")));
                            showMessage(tip);
                        }
                    }
                });
    }

    @Override
    protected void initViews() {
        messageView = (TextView) findViewById(ResUtils.getId("m4399_pay_captcha_message"));
        captchaInput = (EditText) findViewById(ResUtils.getId("m4399_pay_captcha_edt"));
        // refreshCaptcha uses both bound views, so it is called only after they are assigned.
        captchaInput.clearFocus();
        refreshCaptcha();

        setClickListener(ResUtils.getId("m4399_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
    }


    private void setBusy(boolean busy) {
        // While busy, the positive button, which carries the cancel action, is hidden, so the user
        // cannot cancel during a request.
        setVisibleOrInvisible(ResUtils.getId("m4399_id_tv_positive"), !busy);
        ImageView toRefresh = (ImageView) findViewById(ResUtils.getId("m4399_pay_refresh_refresh"));
        // Busy applies the progress styling to the refresh image and shows it; idle hides the
        // image and removes its drawable.
        if (busy) {
            // Start progress animation.
            CircleProgressStyler.apply(toRefresh);
            setVisibleOrInvisible(ResUtils.getId("m4399_pay_refresh_refresh"), true);
        } else {
            // Hide the progress and clear its drawable.
            setVisibleOrInvisible(ResUtils.getId("m4399_pay_refresh_refresh"), false);
            toRefresh.setImageDrawable(null);
        }
    }

    /**
     * Called with 0 after a successful check and with 1 on cancel. Subclasses decide what each
     * value means for the pending order.
     */
    protected abstract void onCaptchaResult(int result);

    static class CaptchaResponse {
        Bitmap image;
        String cookie;

        public CaptchaResponse(HttpResponse2 response) {
            byte[] picture = response.getBody();
            // decodeByteArray returns null for bytes that are not a decodable image, and isValid
            // then rejects the reply.
            image = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            cookie = response.getHeaders().get("Set-Cookie");
        }

        boolean isValid() {
            // Both a decoded image and a non-empty cookie are required; if either is missing, the
            // load counts as failed.
            return image != null && !TextUtils.isEmpty(cookie);
        }
    }
}
