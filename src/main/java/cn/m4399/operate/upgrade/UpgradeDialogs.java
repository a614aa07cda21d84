/*
 * Shows the upgrade prompt that matches the model and wires the caller's dismiss listener to it.
 * show picks one of three kinds: the regular upgrade dialog, the external-update variant that can
 * open a web page, or an error confirmation when no case applies. UpgradeDialog builds title,
 * buttons, release notes, date and size from the model. In compulsory mode it removes the "next
 * time" button and turns Back into a press-twice exit. ExternalUpdateDialog changes only the
 * positive button's action.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 升级模式选择对话框
class UpgradeDialogs {
    static void show(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        Logger.debug("[Upgrade] %s, %s, %s, %s, %s",
                model.apkUrl(), model.patchUrl(), model.gameBoxUpgrade(), model.gameBoxButtonVisibility(), model.wapUrl());
        Dialog dialog;
        // Uses the top activity as the dialog owner. If there is no activity, the dialog cannot be
        // shown: it is skipped, and the listener goes on as after a dismiss.
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            listener.onDismiss(null);
            return;
        }
        // Two different model states lead to the same UpgradeDialog (this branch and the
        // installed-upgrade branch below). Only the "upgrade needed" case gets the web-capable
        // variant.
        if (model.isNotGameBox()) {
            dialog = new cn.m4399.operate.upgrade.UpgradeDialog(activity, model);
        } else if (model.isGameBoxUpgradeNeeded()) {
            dialog = new ExternalUpdateDialog(activity,model);
        } else if (model.isGameBoxInstalledUpgrade()) {
            dialog = new UpgradeDialog(activity, model);
        } else {
            dialog = createErrorDialog(activity);
        }
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Used when the model matches none of the upgrade cases. Its one button just dismisses, which
     * still fires the caller's dismiss listener.
     */
    private static Dialog createErrorDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.DialogParams()
                .setMessage(ResUtils.getString("m4399_ope_upd_check_error_unknown"))
                .setNegativeText(ResUtils.getString("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
    }

    /**
     * Base prompt whose positive button opens the external update route. Subclasses replace
     * bindPositiveButton to change only that action.
     */
    static class UpgradeDialog extends AbsDialog {
        UpgradeModel info;

        private static final long BACK_PRESS_INTERVAL_MS = 2000L;

        /**
         * Starts at 0, so the first Back press in compulsory mode is always far from it and only
         * shows the hint.
         */
        private long lastBackPressTime = 0;

        public UpgradeDialog(@NonNull Activity activity, UpgradeModel info) {
            // A compulsory upgrade makes the dialog non-cancelable from the start, so Back goes to
            // the handler below instead of dismissing.
            super(activity, new DialogParams()
                    .setLayoutRes(ResUtils.getLayout("m4399_ope_upgrade_dialog_redirect"))
                    .setWidthRes(ResUtils.getDimen("m4399_dialog_width_medium"))
                    .setCancelable(!info.isCompel()));
            this.info = info;
            setOwnerActivity(activity);
        }

        @Override
        protected void initViews() {
            // Cancelability is applied again here, and outside touches never dismiss, even for
            // optional upgrades.
            setCancelable(!info.isCompel());
            setCanceledOnTouchOutside(false);

            setTitle(ResUtils.format(ResUtils.getString("m4399_ope_upd_title"),
                    this.info.apkVersionName()));
            inflateStub(ResUtils.getId("m4399_id_stub_positive_container"));
            // In optional mode the negative button, divider and "next time" action are inflated.
            // In compulsory mode only the positive stub exists, and it gets the single-button
            // background.
            if (!info.isCompel()) {
                // 正常升级.
                inflateStub(ResUtils.getId("m4399_id_stub_negative_container"));
                inflateStub(ResUtils.getId("m4399_id_stub_vertical_divider"));

                TextView nextTime = (TextView) findViewById(ResUtils.getId("m4399_id_tv_negative"));
                nextTime.setText(ResUtils.getString("m4399_ope_upd_action_next_time"));
                nextTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                // 强制升级.
                findViewById(ResUtils.getId("m4399_id_tv_positive")).
                        setBackgroundResource(ResUtils.getDrawable("m4399_ope_support_dialog_btn_single_bg"));
            }
            bindPositiveButton();
        }

        @Override
        protected void initData() {
            bindMessage();

            // Byte size divided by BYTES_PER_MB with one decimal: 15,728,640 bytes shows as
            // "15.0M", using the device locale's decimal mark.
            String size = String.format(Locale.getDefault(),
                    "%.1fM", info.apkSizeByte() / UpgradeController.BYTES_PER_MB);
            TextView sizeView = (TextView) findViewById(ResUtils.getId("m4399_ope_upd_tv_state"));
            sizeView.setVisibility(View.VISIBLE);
            // The size string is inserted into a format resource and colored with the primary
            // color.
            sizeView.setText(TextHelper.buildSpannable(ResUtils.stringId("m4399_ope_upd_fmt_apk_size"),
                    new Pair<>(size, new CharacterStyle[]{new ForegroundColorSpan(
                            ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary")))})));
        }

        protected void bindPositiveButton() {
            TextView positive = (TextView) findViewById(ResUtils.getId("m4399_id_tv_positive"));
            positive.setText(ResUtils.getString("m4399_ope_upd_check_external_update"));
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpgradeStats.logYxh(UpgradeStats.TYPE_ACTION);
                    // Logged as TYPE_ACTION before opening the route, with the owner activity set
                    // in the constructor as the launch context.
                    new ActionRouter().externalUpdate().open(getOwnerActivity());
                }
            });
        }

        protected void bindMessage() {
            TextView message = (TextView) findViewById(ResUtils.getId("m4399_ope_upd_tv_message"));
            // Html.fromHtml treats CRLF as plain whitespace, so line breaks in the notes become
            // <br/> to survive rendering.
            message.setText(Html.fromHtml(info.upgradeMsg().replaceAll("\r\n", "<br/>")));
            message.setMovementMethod(ScrollingMovementMethod.getInstance());

            TextView time = (TextView) findViewById(ResUtils.getId("m4399_ope_upd_tv_time"));
            // Date reads dateline as milliseconds since the epoch, and the text shows only the
            // day, in the device's default locale.
            String timeString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(info.dateline()));
            time.setText(ResUtils.format(ResUtils.getString("m4399_ope_upd_time"),
                    timeString));
        }

        @Override
        public void onBackPressed() {
            if (info.isCompel()) {
                // Two presses less than 2000 ms apart exit the app. For example, presses at 10,000
                // and 11,500 exit; a second press at 12,500 only shows the hint again.
                long currentBackPressedTime = System.currentTimeMillis();

                // 强制升级，连按两次回退键退出应用。
                if (currentBackPressedTime - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                    dismiss();
                    AppUtils.exitApp(ActivityStack.getInstance().getTopActivity());
                } else {
                    // Each slow press restarts the window, so the next press is measured from this
                    // one.
                    lastBackPressTime = currentBackPressedTime;
                    Toaster2.show(ResUtils.getString("m4399_ope_upd_force_hint"));
                }
            } else {
                // In optional mode Back behaves as a normal cancelable dialog and dismisses it.
                super.onBackPressed();
            }
        }
    }

    /**
     * Same layout and content as UpgradeDialog, but the positive button prefers the model's web
     * URL over the external update route.
     */
    static class ExternalUpdateDialog extends UpgradeDialog {
        public ExternalUpdateDialog(@NonNull Activity activity, UpgradeModel info) {
            super(activity, info);
        }

        @Override
        protected void bindPositiveButton() {
            TextView wap = (TextView) findViewById(ResUtils.getId("m4399_id_tv_positive"));
            wap.setText(ResUtils.getString("m4399_ope_upd_check_external_update"));
            wap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no web URL it falls back to the same external update route as the base
                    // dialog, but logs it as TYPE_WAP_URL_NULL instead of TYPE_ACTION.
                    if (TextUtils.isEmpty(info.wapUrl())) {
                        UpgradeStats.logYxh(UpgradeStats.TYPE_WAP_URL_NULL);
                        new ActionRouter().externalUpdate().open(getOwnerActivity());
                    } else {
                        UpgradeStats.logWap();
                        // Opens the web URL full screen inside OperateActivity, titled with the
                        // new version name as in the dialog.
                        HtmlFragment.builder()
                                .setFragmentClass(HtmlFullScreenFragment.class)
                                .setTitle(ResUtils.format(ResUtils.getString("m4399_ope_upd_title"),
                                        info.apkVersionName()))
                                .setUrl(info.wapUrl())
                                .start(getOwnerActivity(), OperateActivity.class);
                    }
                }
            });
        }
    }
}
