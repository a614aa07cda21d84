/*
 * Shows the Aga notice, guest-auth, manual-auth and destroy-warning dialogs, the bubble banner and
 * the loading popup, and carries out the button actions they trigger. Each show method builds its
 * view with listeners that pass the config's PopupAction to handleAction, which switches on the
 * action's func string. A "new_popups" action looks up a target key in the shared params map,
 * whose values are entity objects. dispatchAction shows that entity here with the current dialog
 * as its parent, while dispatchEntity, used after the loading popup, hands it to the AgaController
 * and pauses the anti-cheat for dialog types. The dialog field holds the latest main dialog, and
 * prepareDialog dismisses it before each replacement. Every dialog shares one touch listener,
 * which hides the floating window when a touch lands near it.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DestroyWarnInfo;
import cn.m4399.operate.ForumTopicInfo;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ManualAuthInfo;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupAction;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.account.AccountStatus;
import cn.m4399.operate.account.LogoutHelper;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

class AgaDialogPresenter {
    /**
     * Package-visible so BubbleOpenCallback can read it when the bubble is opened; showBubble
     * overwrites it, and dismissAll closes only the latest bubble.
     */
    Banner bubble;
    /**
     * Latest dialog from showAgaDialog, showGuestAuth or showManualAuth; prepareDialog dismisses
     * it before the next is built, so only one of them is tracked at a time.
     */
    private Dialog dialog;
    /**
     * Non-null while the loading popup is up; showPopup returns early in that state and hidePopup
     * clears it.
     */
    private LoadingDialog popupDialog;
    /**
     * Size of the touch box around the floating window, in pixels; 0 until prepareDialog first
     * computes it from 100 dp.
     */
    private int touchRadius;
    private final AgaController actionHandler;

    AgaDialogPresenter(AgaController launcher) {
        this.actionHandler = launcher;
    }

    /**
     * All three steps share one try, so an exception in an earlier step is printed and the later
     * steps are skipped.
     */
    public void dismissAll() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (bubble != null) {
                bubble.close();
            }
            hidePopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissPopup() {
        hidePopup();
    }

    /**
     * Returns without showing anything when the activity is not active. The content click opens
     * the notice's community link, and the two buttons run its first and second actions against
     * this dialog.
     */
    public void showAgaDialog(final Activity activity, final NoticeInfo entity, final Map<String, Object> params) {
        Logger.debug("showDialogInUI->%s", entity);

        if (!ActivityUtils.isActive(activity)) {
            Logger.warn("activity is null or isFinishing");
            return;
        }

        prepareDialog(activity);

        // Only this show method sends the close broadcast; the guest, manual and visitor dialogs
        // are shown without it.
        sendCloseBroadcast(activity);

        AgaDialog agaDialog = new AgaDialog(activity, entity,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCommunity(activity, entity.link);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog passed to the listener is the AgaDialog itself, so the cast
                        // holds; no parent is passed, so a "pop_back" action only closes it.
                        handleAction(activity, (AgaDialog) dialog, null, entity.getFirstButton(), params);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(activity, (AgaDialog) dialog, null, entity.getSecondButton(), params);
                    }
                })
                .setTouchListener(touchListener);

        dialog = agaDialog;
        dialog.show();
    }

    /**
     * The radius is computed once, on the first call; at a density of 3, for example, 100 dp gives
     * 300 px.
     */
    private void prepareDialog(Activity activity) {
        if (touchRadius <= 0) {
            touchRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    activity.getResources().getDisplayMetrics());
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void sendCloseBroadcast(Activity activity) {
        Intent intent = new Intent(CloseDialog.closeAction);
        activity.sendBroadcast(intent);
    }

    /**
     * parent is the dialog that opened this one through "new_popups", or null; it goes to
     * handleAction so "pop_back" can show it again and the other actions can dismiss it along with
     * this dialog.
     */
    public void showGuestAuth(final Activity activity, final PageConfig entity,
                              final Map<String, Object> params, final Dialog parent) {
        if (!ActivityUtils.isActive(activity)) {
            return;
        }

        prepareDialog(activity);

        final GuestAuthDialog guestDialog = new GuestAuthDialog(activity, entity);
        dialog = guestDialog
                .setAccountClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts on this dialog, not on the field, which a child dialog may hold.
                        handleAction(activity, guestDialog, parent, entity.switchAccountButton, params);
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAction(activity, guestDialog, parent, entity.closeButton, params);
                    }
                })
                .setTouchListener(touchListener);
        dialog.show();
    }

    /**
     * Same flow as showGuestAuth for a ManualAuthDialog: the account and close listeners run the
     * entity's account and close actions against this dialog and its parent.
     */
    public void showManualAuth(final Activity activity, final ManualAuthInfo entity,
                                  final Map<String, Object> params, final Dialog parent) {
        if (!ActivityUtils.isActive(activity)) {
            return;
        }

        prepareDialog(activity);

        final ManualAuthDialog manualDialog = new ManualAuthDialog(activity, entity);
        dialog = manualDialog
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAction(activity, manualDialog, parent, entity.account, params);
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAction(activity, manualDialog, parent, entity.closeButton, params);
                    }
                })
                .setTouchListener(touchListener);
        dialog.show();
    }

    /**
     * Overwrites the bubble field without closing an earlier bubble. The positive button is added
     * only when the action has a non-empty func; clicking it runs the action with no dialog or
     * parent, then hides the bubble.
     */
    public void showBubble(final Activity activity, final BubbleInfo entity, final Map<String, Object> params) {
        if (!ActivityUtils.isActive(activity)) {
            return;
        }

        Logger.debug("showBubbleInUI->%s", entity);

        // BubbleOpenCallback later reads presenter.bubble, so this field must still hold this
        // bubble when that callback fires.
        bubble = BubbleBanner.createBubbleBanner(activity, entity, new BubbleOpenCallback(this, activity, entity));

        final PopupAction bubbleAction = entity.action;
        if (!TextUtils.isEmpty(bubbleAction.func)) {
            bubble.setPositiveButton(Html.fromHtml(bubbleAction.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(activity, null, null, bubbleAction, params);
                    bubble.hide();
                }
            });
        }
    }

    /**
     * Only one loading popup at a time: a call while one is up is ignored. Whatever result the
     * LoadingDialog reports, the popup is hidden and the entity stored under entity.popupId in
     * params is passed to dispatchEntity.
     */
    public void showPopup(final Activity activity, final PopupConfig entity, final Map<String, Object> params) {
        if (popupDialog != null) {
            return;
        }

        popupDialog = new LoadingDialog(activity, entity, new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> w) {
                hidePopup();
                dispatchEntity(activity, params, entity.popupId);
            }
        }).setTouchListener(touchListener);
        popupDialog.show();
    }

    /**
     * Clearing the field lets showPopup show a new popup; if dismiss throws, the exception is
     * printed and the field stays set.
     */
    private void hidePopup() {
        try {
            if (popupDialog != null) {
                popupDialog.dismiss();
                popupDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the popup's target key in params and hands the matching entity to the controller.
     * Every type except BubbleInfo also pauses the controller. An unknown key or type does
     * nothing.
     */
    private void dispatchEntity(Activity activity, Map<String, Object> params, String target) {
        if (params == null || !params.containsKey(target)) {
            return;
        }
        Object targetEntity = params.get(target);
        if (targetEntity instanceof ManualAuthInfo) {
            ActivityStack.getInstance().getAntiCheat().setPaused(true);
            actionHandler.launchManualAuth(activity, (ManualAuthInfo) targetEntity, params);
        } else if (targetEntity instanceof NoticeInfo) {
            ActivityStack.getInstance().getAntiCheat().setPaused(true);
            actionHandler.launchDialog(activity, (NoticeInfo) targetEntity, params);
        } else if (targetEntity instanceof DestroyWarnInfo) {
            ActivityStack.getInstance().getAntiCheat().setPaused(true);
            // A DestroyWarnInfo is shown directly here, with no parent, instead of going through
            // the controller.
            showVisitorDialog(activity, null, params, (DestroyWarnInfo) targetEntity);
        } else if (targetEntity instanceof BubbleInfo) {
            actionHandler.launchBubble(activity, (BubbleInfo) targetEntity, params);
        } else if (targetEntity instanceof PageConfig) {
            ActivityStack.getInstance().getAntiCheat().setPaused(true);
            actionHandler.launchGuestAuth(activity, (PageConfig) targetEntity, params);
        }
    }

    /**
     * A String switch on a null func throws NullPointerException, so entity and its func must be
     * non-null; an unknown func does nothing. dialog is the one whose button was pressed and is
     * null for the bubble, and parent is the dialog that opened it.
     */
    private void handleAction(final Activity activity, final Dialog dialog, final Dialog parent,
                              PopupAction entity, final Map<String, Object> params) {
        switch (entity.func) {
            case "wssfxx":
                RealNameWindow.showRealNameWindow(activity);
                break;
            case "go_to_gamebox":
                // Launched on the current top activity, not on the activity passed in.
                new ActionRouter().toGameBox().launch(ActivityStack.getInstance().getTopActivity());
                break;
            case "exit_popup":
                // The progress dialog stays up until the heartbeat answers. On an auth failure
                // only the message is toasted and both dialogs stay open; otherwise the controller
                // gets the params, both dialogs close, and an acceptable result also finishes the
                // login.
                final ProgressDialog progressDialog = ProgressDialog.showProgress(activity, ResUtils.getString("m4399_ope_loading"));
                ActivityStack.getInstance().getAntiCheat().requestHeartbeat(activity, ActivityStack.getInstance().getUser(), true, new Callback<HeartbeatResult>() {
                    @Override
                    public void onResult(Response2<HeartbeatResult> w) {
                        progressDialog.dismiss();
                        if (AccountStatus.isAuthFailed(w)) {
                            Toaster2.show(w.getMessage());
                        } else {
                            actionHandler.updateParams(params);
                            dismissBoth(dialog, parent);
                            // The pending login result is delivered only when the result is
                            // acceptable.
                            if (AccountStatus.isAcceptable(w)) {
                                AccountStatus.finishLogin();
                            }
                        }
                    }
                });
                break;
            case "switch_account":
                checkLoginAndDismiss(activity, dialog, parent);
                break;
            case "kill_process":
                // The anti-cheat is torn down and the top activity finished first, because killing
                // this process ends it and nothing after that runs.
                ActivityStack.getInstance().getAntiCheat().destroy();
                ActivityStack.getInstance().getTopActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case "exit_game":
                // Clears the current user's session, logs out, closes both dialogs and then
                // destroys the anti-cheat.
                UserInfo user = ActivityStack.getInstance().getUser();
                LogoutHelper.clearSession(user);
                OperateCenter.getInstance().logout();
                dismissBoth(dialog, parent);
                ActivityStack.getInstance().getAntiCheat().destroy();
                break;
            case "pop_back":
                // Hides the current dialog and shows the parent again, if there is one.
                dismissBoth(dialog, null);
                if (parent != null) {
                    parent.show();
                }
                break;
            case "new_popups":
                // The child is shown first, with the current dialog as its parent so its
                // "pop_back" can reopen it; then the current dialog and its own parent are
                // dismissed. If params lacks the key, both are still dismissed and nothing
                // replaces them.
                dispatchAction(activity, dialog, params, entity.popupId);
                dismissBoth(dialog, parent);
                break;
        }
    }

    private void dismissBoth(Dialog dialog, Dialog parent) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (parent != null) {
            parent.dismiss();
        }
    }

    /**
     * The dialogs are dismissed only when the relogin succeeds; any other result leaves them open.
     */
    private void checkLoginAndDismiss(Activity activity, final Dialog dialog, final Dialog parent) {
        AccountLauncher.relogin(activity,
                23,
                new Callback<UserInfo>() {
                    @Override
                    public void onResult(Response2<UserInfo> w) {
                        if (w.isSuccess()) {
                            dismissBoth(dialog, parent);
                        }
                    }
                });
    }

    /**
     * Unlike dispatchEntity, it shows the entity through this presenter without pausing the
     * anti-cheat. It passes parent to the guest, manual and visitor dialogs, while an Aga dialog
     * or bubble gets no parent.
     */
    private void dispatchAction(Activity activity, Dialog parent, Map<String, Object> params, String target) {
        if (params == null || !params.containsKey(target)) {
            return;
        }
        Object targetEntity = params.get(target);
        if (targetEntity instanceof ManualAuthInfo) {
            showManualAuth(activity, (ManualAuthInfo) targetEntity, params, parent);
        } else if (targetEntity instanceof NoticeInfo) {
            showAgaDialog(activity, (NoticeInfo) targetEntity, params);
        } else if (targetEntity instanceof DestroyWarnInfo) {
            showVisitorDialog(activity, parent, params, (DestroyWarnInfo) targetEntity);
        } else if (targetEntity instanceof BubbleInfo) {
            showBubble(activity, (BubbleInfo) targetEntity, params);
        } else if (targetEntity instanceof PageConfig) {
            showGuestAuth(activity, (PageConfig) targetEntity, params, parent);
        }
    }

    /**
     * Calls neither prepareDialog nor sets the dialog field, so the tracked main dialog is left
     * alone and dismissAll does not close this one. Each button casts its DialogInterface back to
     * the DestroyWarnDialog and runs the first or second action with the given parent.
     */
    private void showVisitorDialog(final Activity activity, final Dialog parent, final Map<String, Object> params, final DestroyWarnInfo entity) {
        new DestroyWarnDialog(activity, entity,
                new AbsDialog.DialogParams()
                        .setLayoutRes(ResUtils.getLayout("m4399_ope_aga_visitor_dialog"))
                        .setWidthRes(ResUtils.getDimen("m4399_ope_dialog_width_big"))
                        .setPositiveText(entity.getFirstButtonText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                handleAction(activity, (DestroyWarnDialog) d, parent, entity.getFirstButton(), params);
                            }
                        })
                        .setNegativeText(entity.getSecondButtonText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                handleAction(activity, (DestroyWarnDialog) d, parent, entity.getSecondButton(), params);
                            }
                        })
        ).setTouchListener(touchListener)
                .show();
    }

    /**
     * Uses the external router only when its router action can be resolved and the topic has a
     * non-zero game id; otherwise it opens the topic URL as a BBSFragment page in OperateActivity.
     * An inactive activity or a null topic is only logged.
     */
    void openCommunity(Activity activity, ForumTopicInfo entity) {
        if (!ActivityUtils.isActive(activity)) {
            Logger.debug("WARNING:  error for activity is null");
            return;
        }

        if (entity == null) {
            Logger.debug("WARNING:  error for entity is null");
            return;
        }

        if (ActivityUtils.canResolve("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                && entity.gameId != 0) {
            new ActionRouter().route(entity.gameId, entity.routeTarget, "extra_main_anti")
                    .start(activity);
        } else {
            // Fall back to the in-app BBS page.
            HtmlFullScreenFragment54.builder()
                    .fragment(BBSFragment.class)
                    .title(entity.title)
                    .mode(1)
                    .url(entity.url)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Hides the floating window when a touch lands in a box reaching touchRadius / 3 left of and
     * above the window's position and touchRadius right of and below it. With touchRadius 300 and
     * the window at (500, 800), x must lie in (400, 800) and y in (700, 1100). A position of (0,
     * 0), with null parts read as 0, counts as no window, and while touchRadius is 0 the box is
     * empty.
     */
    private final TouchListener touchListener = new TouchListener() {
        @Override
        public void onTouch(MotionEvent event) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            Pair<Integer, Integer> position =
                    ActivityStack.getInstance().getFloatingWindow()
                            .getWindowPosition();

            int ox = position.first == null ? 0 : position.first;
            int oy = position.second == null ? 0 : position.second;

            if (ox == 0 && oy == 0) {
                return;
            }

            if (x > ox - touchRadius / 3 && x < ox + touchRadius &&
                    y > oy - touchRadius / 3 && y < oy + touchRadius) {
                ActivityStack.getInstance().getFloatingWindow().hideWindow();
            }
        }
    };
}
