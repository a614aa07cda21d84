/*
 * Fetches the real-name window config from the label index service and shows either a
 * GuestAuthDialog or a ManualAuthDialog. fetchWindowInfo passes on only code-200 responses and
 * toasts the message of any other. startVerify chooses the dialog by the "type" field, while
 * showRealNameWindow always uses the guest dialog. While a dialog from startVerify is up, a global
 * auth callback in ActivityStack dismisses it, and that callback is cleared when the dialog is
 * dismissed. fetchOkWindow fetches the under-age tip that VerifyCallback shows.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ManualAuthInfo;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UnderAgeTip;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

public class RealNameWindow {

    private static final String labelIndexUrl = "https://api.example/openapiv2/label-index.html";

    /**
     * owner is an AgaDialog that is already showing. callback gets SUCCESS only after a successful
     * relogin from a dialog's account button.
     */
    public static void startVerify(final Activity act, final AgaDialog owner, final Callback<Void> callback) {
        fetchWindowInfo(new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> resp) {
                // A code-200 response whose isSuccess is false shows nothing.
                if (resp.isSuccess()) {
                    // Type 4 shows the manual check dialog; the owner comes back when it is cancelled
                    if (resp.getData().getJson().optInt("type") == 4) {
                        owner.dismiss();
                        showManualDialog(act, owner, resp, callback);
                    } else
                        showInfoDialog(act, owner, resp, callback);
                }
            }
        });
    }

    private static void fetchWindowInfo(final Callback<JsonResponse> callback) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("device", ActivityStack.getInstance().getDeviceId());
        dataMap.put("state", ActivityStack.getInstance().getUser().state);
        // The key selects which window config the service returns; fetchOkWindow uses a different
        // key on the same url.
        dataMap.put("key", "sdk_smrz_window_v2");

        HttpRequest2.post()
                .setUrl(labelIndexUrl)
                .addBodyParams(dataMap)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> resp) {
                        // Non-200 responses never reach callback, so the caller gets no result for
                        // them.
                        if (resp.getCode() == 200) {
                            callback.onResult(resp);
                        } else {
                            Toaster2.show(resp.getMessage());
                        }
                    }
                });
    }

    /**
     * Every response, failed or not, is forwarded; VerifyCallback branches on isSuccess.
     */
    static void fetchOkWindow(final Callback<UnderAgeTip> okWindow) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("device", ActivityStack.getInstance().getDeviceId());
        dataMap.put("state", ActivityStack.getInstance().getUser().state);
        dataMap.put("key", "sdk_smrz_window_ok");

        HttpRequest2.post()
                .setUrl(labelIndexUrl)
                .addBodyParams(dataMap)
                .executeAsync(UnderAgeTip.class, new Callback<UnderAgeTip>() {
                    @Override
                    public void onResult(Response2<UnderAgeTip> response) {
                        okWindow.onResult(response);
                    }
                });
    }

    /**
     * The guest dialog opens on top of owner. A completed auth, reported either by the dialog or
     * through the global callback, dismisses both, while the close button dismisses only the guest
     * dialog.
     */
    private static void showInfoDialog(final Activity act, final AgaDialog owner, Response2<JsonResponse> resp2, final Callback<Void> callback) {
        PageConfig info = new PageConfig();
        info.parseBody(resp2.getData().getJson());
        final GuestAuthDialog guestDialog = new GuestAuthDialog(act, info);
        guestDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestDialog.dismiss();
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAndDismiss(act, guestDialog, callback);
            }
        }).setAuthCallback(new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response2) {
                guestDialog.dismiss();
                owner.dismiss();
            }
        });
        // Registered globally, so it replaces any earlier auth callback until the dismiss listener
        // below clears it.
        ActivityStack.getInstance().setAuthCallback(new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> resp2) {
                guestDialog.dismiss();
                owner.dismiss();
            }
        });

        guestDialog.show();
        // Clearing on dismiss keeps the global callback from holding on to dialogs that are
        // already gone.
        guestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityStack.getInstance().setAuthCallback(null);
            }
        });
    }

    /**
     * owner has already been dismissed by startVerify. Cancelling brings it back, and any
     * exception from showing it is printed and ignored. The global auth callback only dismisses
     * the manual dialog, which does not cancel it, so owner stays closed in that case.
     */
    private static void showManualDialog(final Activity act, final AgaDialog owner, Response2<JsonResponse> resp2, final Callback<Void> callback) {
        ManualAuthInfo info = new ManualAuthInfo();
        info.parse(resp2.getData().getJson());
        final ManualAuthDialog manualDialog = new ManualAuthDialog(act, info);
        manualDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so the cancel listener re-shows owner.
                manualDialog.cancel();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAndDismiss(act, manualDialog, callback);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    owner.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ActivityStack.getInstance().setAuthCallback(new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response2) {
                manualDialog.dismiss();
            }
        });

        manualDialog.show();
        manualDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityStack.getInstance().setAuthCallback(null);
            }
        });
    }

    /**
     * Only a successful relogin dismisses the dialog and reports SUCCESS; a failed one leaves the
     * dialog open and callback uncalled.
     */
    private static void loginAndDismiss(Activity act, final DialogInterface dialog, final Callback<Void> callback) {
        AccountLauncher.relogin(act, 21, new Callback<UserInfo>() {
            @Override
            public void onResult(Response2<UserInfo> response2) {
                if (response2.isSuccess()) {
                    dialog.dismiss();
                    if (null != callback) {
                        callback.onResult(Response2.SUCCESS);
                    }
                }
            }
        });
    }

    /**
     * Shows the guest dialog with only a close action; no account listener, auth callback or
     * global callback is set.
     */
    public static void showRealNameWindow(final Activity act) {
        fetchWindowInfo(new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> resp) {

                if (resp.isSuccess()) {
                    PageConfig info = new PageConfig();
                    info.parseBody(resp.getData().getJson());
                    final GuestAuthDialog guestDialog = new GuestAuthDialog(act, info);
                    guestDialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guestDialog.dismiss();
                        }
                    });
                    guestDialog.show();

                }
            }
        });
    }
}
