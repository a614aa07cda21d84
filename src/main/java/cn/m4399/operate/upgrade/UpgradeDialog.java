/*
 * Drives the in-app upgrade dialog through three UI steps: checking, downloading and installing.
 * Each step's apply rewrites the same title, state text, info and progress containers and the
 * single positive button, and runStep just applies one, so whichever step ran last owns the
 * screen. Progress callbacks from UpgradeController move the dialog between steps. A successful
 * check picks install or download depending on whether a prepared file exists, a finished download
 * goes to install with automatic start, and failures re-arm the positive button as a retry. A
 * compelled upgrade has no dismiss button, cannot be cancelled, and on a quick double back press
 * dismisses itself and calls AppUtils.exitApp.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.CircleProgressStyler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends AbsDialog {
    /**
     * This is the window within which a second back press on a compelled upgrade counts as
     * confirmation. A press 1500 ms after the first exits; one 2500 ms after only shows the hint
     * again.
     */
    private static final long FORCE_EXIT_INTERVAL_MS = 2000;
    /**
     * Divisor for byte counts shown as megabytes: 3,145,728 bytes / MB gives 3.0, which prints as
     * 3.0M.
     */
    private static final float MB = 1024 * 1024f;
    // Set once the install step is reached; the downloaded size is then applied again
    // in onWindowFocusChanged.
    private boolean showDownloadedSize = false;
    /**
     * Counts download retries. The install failure handler also reads it to decide whether to
     * offer the install button again.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Asks for confirmation before downloading over any cellular network type reported by SdkInfo.
     * On every other value, including null, the download starts at once.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String network = SdkInfo.getNetworkType();
            if ("2G".equals(network) || "3G".equals(network) || "4G".equals(network) || "5G"
                    .equals(network) || "MOBILE".equals(network)) {
                // In this warning the positive button only closes it and the negative one
                // continues, so the download starts only when the user explicitly chooses to go
                // on.
                new ConfirmDialog(getOwnerActivity(), new DialogParams()
                        .setTitleRes(ResUtils.stringId("m4399_ope_warning"))
                        .setPositiveText(ResUtils.stringId("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeText(ResUtils.stringId("m4399_action_goon"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startDownload();
                                    }
                                }),
                        ResUtils.stringId("m4399_ope_upd_traffic_tip")).show();
            } else {
                startDownload();
            }
        }
    };
    /**
     * Receives download events. The speed updater is created lazily from the first progress
     * report, because only then are the current and total byte counts known.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {
        private SpeedProgressUpdater updater;

        @Override
        public void onStart() {
            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onProgress(long... values) {
            if (updater == null) {
                // values[0] is the bytes done and values[1] the total. Creating the updater once
                // keeps a single refresh loop running for the whole download.
                updater = new SpeedProgressUpdater(values[0], values[1]);
                updater.startRefreshing();
            }
            updater.setCurrentBytes(values[0]);
        }

        @Override
        public void onFinished(int code, String failureMsg, Void result) {
            // Codes 0 and -1 both count as a finished download. Any other code is a failure, and
            // failureMsg is shown as a toast.
            if (code == 0 || code == -1) {
                // Download done: show the install step and install automatically.
                runStep(new InstallStep(true));
            } else {
                setLoading(false);
                Toaster2.show(failureMsg);
                // canRetry allows a retry while the count is at most MAX_RETRY. With MAX_RETRY 5,
                // counts 0 through 5 each re-arm the download button, six retries in all; after
                // that the button only shows the limit toast.
                if (retryCounter.canRetry()) {
                    retryCounter.increment();
                    setPositiveButton(ResUtils.stringId("m4399_action_retry"),
                            downloadClickListener);
                } else {
                    setPositiveButton(ResUtils.stringId("m4399_action_retry"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toaster2.show(ResUtils.stringId("m4399_ope_upd_retry_exceed"));
                                }
                            });
                }
            }
        }
    };
    /**
     * Reused whenever the install button is offered again; each tap restarts installOrMerge with
     * the same progress receiver.
     */
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UpgradeController.installOrMerge(upgradeModel, installProgress);
        }
    };
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {

        @Override
        public void onStart() {
            setTextRes(ResUtils.viewId("m4399_ope_upd_tv_state"), ResUtils.stringId(
                    "m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... values) {
            // Progress value 4 switches the state text to the merge message. Value 5 stops
            // loading, clears the state text and offers an install button. Other values change
            // nothing.
            if (values[0] == 4) {
                setTextRes(ResUtils.viewId("m4399_ope_upd_tv_state"), ResUtils.stringId(
                        "m4399_ope_upd_state_merge"));
            } else if (values[0] == 5) {
                setLoading(false);
                setTextOf(ResUtils.viewId("m4399_ope_upd_tv_state"), "");
                setPositiveButton(ResUtils.stringId("m4399_ope_upd_install_now"),
                        installClickListener);
            }
        }

        @Override
        public void onFinished(int code, String failureMsg, Void result) {
            // Only failures here.
            if (code != 0) {
                Toaster2.show(failureMsg);
                // When retries remain, the spinner is hidden and the install button is re-armed;
                // otherwise the spinner stays and the toast is the only feedback.
                if (retryCounter.canRetry()) {
                    setLoading(false);
                    setPositiveButton(ResUtils.stringId("m4399_ope_upd_install_now"),
                            installClickListener);
                }
            }
        }
    };
    /**
     * Not final: a successful check replaces it with the model delivered by the controller, and
     * every later step reads the replacement.
     */
    private UpgradeModel upgradeModel;
    /**
     * Zero means there was no earlier press, so the first back press is always far outside the
     * exit window and only shows the hint.
     */
    private long lastBackPressTime = 0;

    /**
     * Cancelability follows the compel flag at construction; replacing upgradeModel later does not
     * change it.
     */
    public UpgradeDialog(@NonNull Activity activity, UpgradeModel upgradeModel) {
        super(activity, new DialogParams()
                .setCancelable(!upgradeModel.isCompel())
                .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium"))
                .setLayoutRes(ResUtils.layoutId("m4399_ope_upgrade_dialog_native"))
        );
        setOwnerActivity(activity);
        this.upgradeModel = upgradeModel;
    }

    /**
     * Shows the progress area and swaps the positive button for the spinner. The button stays
     * hidden until a later handler calls setLoading(false).
     */
    private void startDownload() {
        UpgradeController.download(upgradeModel, downloadProgress);
        setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_progress"),
                true);
        setLoading(true);
    }

    @Override
    protected void initData() {
        // The game-box entry is shown or removed according to the model's flag. Each tap logs the
        // label statistic before opening the game box through ActionRouter.
        View btnYxh = findViewById(ResUtils.viewId("m4399_ope_id_ll_box_upgrade"));
        btnYxh.setVisibility(upgradeModel.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);
        btnYxh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload stats if needed.
                UpgradeStats.logYxh(UpgradeStats.TYPE_LABEL);
                new ActionRouter().forGameBox().open(getOwnerActivity());
            }
        });
        TextView messageView = findViewById(ResUtils.viewId("m4399_ope_upd_tv_message"));
        // The server text uses CRLF line breaks, which HTML rendering collapses, so each one is
        // turned into a <br/> before Html.fromHtml.
        messageView.setText(Html.fromHtml(upgradeModel.upgradeMsg().replaceAll("\r\n", "<br/>")));
        // To make content can be scrolled.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        TextView timeView = findViewById(ResUtils.viewId("m4399_ope_upd_tv_time"));
        // dateline is already in milliseconds, because parseBody multiplied the server's seconds
        // by 1000. The date prints in the device's default locale.
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(upgradeModel.dateline()));
        timeView.setText(ResUtils.formatString(ResUtils.stringId("m4399_ope_upd_time"),
                dateString));

        // Check update.
        runStep(new CheckStep());
    }

    @Override
    public void onBackPressed() {
        // Only a compelled upgrade intercepts back. Other upgrades fall through to the default
        // handling, which can cancel because the dialog was built cancelable in that case.
        if(upgradeModel.isCompel()) {
            long curMs = System.currentTimeMillis();
            // Two presses within FORCE_EXIT_INTERVAL_MS dismiss the dialog and exit through the
            // current activity. Otherwise the press time is stored and the hint is shown.
            if (curMs - lastBackPressTime < FORCE_EXIT_INTERVAL_MS) {
                dismiss();
                AppUtils.exitApp(ActivityStack.get().currentActivity());
            } else {
                Toaster2.show(ResUtils.stringId("m4399_ope_upd_force_hint"));
                lastBackPressTime = curMs;
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView loading = findViewById(ResUtils.viewId("m4399_id_iv_cpb"));
        // The spinner is restyled only while it is visible, so a focus change does not reveal a
        // hidden spinner.
        if (loading != null && loading.getVisibility() == View.VISIBLE) {
            CircleProgressStyler.apply(loading);
        }

        // Once an InstallStep has been built, every focus change rewrites the state text with the
        // total upgrade size and the downloaded label. This replaces whatever the install progress
        // wrote there.
        if (showDownloadedSize) {
            @ColorInt final int primary = ResUtils.getColor(ResUtils.colorId(
                    "m4399_ope_color_primary"));
            final String totalUpgradeSize = formatText("%.1fM",
                    upgradeModel.upgradeSize() / MB);
            setTextOf(ResUtils.viewId("m4399_ope_upd_tv_state"),
                    TextHelper.buildSpannable(
                            ResUtils.stringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                            new Pair<>(totalUpgradeSize,
                                    new CharacterStyle[]{new ForegroundColorSpan(primary)}),
                            new Pair<>(ResUtils.getString(
                                    ResUtils.stringId("m4399_ope_upd_fmt_downloaded")),
                                    new CharacterStyle[]{new ForegroundColorSpan(primary)})
                    ));
        }
    }

    @Override
    protected void initViews() {
        // The positive button is always inflated. The negative button and divider exist only for
        // optional upgrades, so the compel branch must not look them up.
        setCanceledOnTouchOutside(false);
        // Use stub to inflate views if needed.
        inflateStub(ResUtils.viewId("m4399_id_stub_positive_container"));
        if (!upgradeModel.isCompel()) {
            inflateStub(ResUtils.viewId("m4399_id_stub_negative_container"));
            inflateStub(ResUtils.viewId("m4399_id_stub_vertical_divider"));
            TextView negativeView = findViewById(ResUtils.viewId("m4399_id_tv_negative"));
            negativeView.setText(ResUtils.stringId("m4399_ope_upd_action_next_time"));
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            // With only one button, the positive view gets the background meant for a lone button.
            final View positive = findViewById(ResUtils.viewId("m4399_id_tv_positive"));
            positive.setBackgroundResource(ResUtils.drawableId("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    /**
     * true hides the positive button and shows the styled spinner. false hides the spinner and
     * clears its drawable, which CircleProgressStyler applies again the next time loading starts.
     */
    private void setLoading(boolean loadings) {
        setVisibleOrInvisible(ResUtils.viewId("m4399_id_tv_positive"), !loadings);

        ImageView loading = findViewById(ResUtils.viewId("m4399_id_iv_cpb"));
        if (loadings) {
            CircleProgressStyler.apply(loading);
            setVisibleOrInvisible(ResUtils.viewId("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(ResUtils.viewId("m4399_id_iv_cpb"), false);
            loading.setImageDrawable(null);
        }
    }

    /**
     * Re-enables the button and replaces both its label and listener, so each step or failure
     * handler fully decides what the next tap does.
     */
    private void setPositiveButton(int labelId, View.OnClickListener listener) {
        TextView positiveButton = findViewById(ResUtils.viewId("m4399_id_tv_positive"));
        positiveButton.setEnabled(true);
        positiveButton.setText(labelId);
        positiveButton.setOnClickListener(listener);
    }

    /**
     * Steps run synchronously on the caller's thread. A step rewrites views and may start
     * controller work.
     */
    private void runStep(UpgradeStep uiStep) {
        uiStep.apply();
    }

    /**
     * Uses the default locale, so the decimal separator follows the device; 1.5 can print as 1,5
     * in some locales.
     */
    private String formatText(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    private interface UpgradeStep {
        void apply();
    }

    /**
     * There is one instance per dialog, and the count never resets, so the limit covers every
     * download failure in that dialog's life.
     */
    private static class RetryCounter {
        private static final int MAX_RETRY = 5;
        private int retryCount;

        public boolean canRetry() {
            return retryCount <= MAX_RETRY;
        }

        public void increment() {
            retryCount++;
        }
    }

    /**
     * First step: shows the model's version and waits for the user to tap update before asking the
     * controller to check.
     */
    private class CheckStep implements UpgradeStep {

        private void startCheck() {
            UpgradeController.checkForUpdate(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    setLoading(true);
                    setTextRes(ResUtils.viewId("m4399_ope_upd_tv_state"),
                            ResUtils.stringId("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int code, String failureMsg, UpgradeInfo result) {
                    // Code 200 adopts the delivered model, and 10501 and 610 are only logged. Any
                    // other code toasts the failure and relabels the button as retry but keeps
                    // apply's listener, so tapping it runs startCheck again.
                    switch (code) {
                        // These codes are only logged.
                        case 10501:
                        case 610:
                            Logger.log(failureMsg);
                            break;
                        case 200:
                            // The cast requires the controller to deliver an UpgradeModel with
                            // code 200; any other type throws ClassCastException here.
                            upgradeModel = (UpgradeModel) result;
                            // Setup UI for new upgrade according to file downloaded.
                            runStep(upgradeModel.havePreparedFile()
                                    ? new InstallStep(false) : new DownloadStep());
                            break;
                        default:
                            Toaster2.show(failureMsg);
                            setTextRes(ResUtils.viewId("m4399_id_tv_positive"),
                                    ResUtils.stringId("m4399_action_retry"));
                            setLoading(false);
                            break;
                    }
                }
            });
        }

        @Override
        public void apply() {
            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_info"), true);
            setTextOf(ResUtils.viewId("m4399_ope_upd_tv_state"), "");
            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_progress"), false);
            setTitle(ResUtils.formatString(ResUtils.stringId("m4399_ope_upd_title"),
                    upgradeModel.apkVersionName()));
            setPositiveButton(ResUtils.stringId("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCheck();
                }
            });
        }
    }

    /**
     * Offers the download. It shows the full APK size, or, for a patch upgrade, the patch size
     * next to the struck-through full size.
     */
    private class DownloadStep implements UpgradeStep {

        private CharSequence buildSizeText() {
            // Example: apkSizeByte 10,485,760 gives 10.0M, and a patch of 1,572,864 bytes gives
            // 1.5M, so the text highlights 1.5M and crosses out 10.0M.
            final String apkSize = formatText("%.1fM", upgradeModel.apkSizeByte() / MB);
            @ColorInt final int primary = ResUtils.getColor(ResUtils.colorId(
                    "m4399_ope_color_primary"));
            if (upgradeModel.isPatchUpgrade()) {
                String patchSize = formatText("%.1fM",
                        upgradeModel.patchSizeByte() / MB);
                return TextHelper.buildSpannable(ResUtils.stringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<>(patchSize,
                                new CharacterStyle[]{new ForegroundColorSpan(primary)}),
                        new Pair<>(apkSize,
                                new CharacterStyle[]{
                                        new ForegroundColorSpan(primary),
                                        new StrikethroughSpan()})
                );
            } else {
                return TextHelper.buildSpannable(ResUtils.stringId("m4399_ope_upd_fmt_apk_size"),
                        new Pair<>(apkSize,
                                new CharacterStyle[]{new ForegroundColorSpan(primary)})
                );
            }
        }

        @Override
        public void apply() {
            setTitle(ResUtils.formatString(ResUtils.stringId("m4399_ope_upd_title"),
                    upgradeModel.apkVersionName()));

            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_progress"), false);

            TextView download = findViewById(ResUtils.viewId("m4399_ope_upd_tv_state"));
            download.setText(buildSizeText());

            // Hides the spinner left by the check so that the download button is visible.
            setLoading(false);
            setPositiveButton(ResUtils.stringId("m4399_ope_upd_action_download"), downloadClickListener);
        }
    }

    /**
     * Building this step sets the dialog's flag that makes onWindowFocusChanged redraw the
     * downloaded-size text.
     */
    private class InstallStep implements UpgradeStep {
        /**
         * True when reached from a finished download, so installing starts without a tap. False
         * when a check found an already prepared file, so the user must tap install.
         */
        private final boolean autoInstall;

        public InstallStep(boolean autoInstall) {
            this.autoInstall = autoInstall;
            showDownloadedSize = true;
        }

        @Override
        public void apply() {
            setTitle(ResUtils.formatString(ResUtils.stringId("m4399_ope_upd_install_title"),
                    upgradeModel.apkVersionName()));
            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResUtils.viewId("m4399_ope_upd_ll_container_progress"), false);
            TextView downloadedSize = findViewById(ResUtils.viewId("m4399_ope_upd_tv_state"));

            // Uses upgradeSize rather than apkSizeByte, so the figure matches what
            // onWindowFocusChanged redraws later.
            final String totalSize = formatText("%.1fM", upgradeModel.upgradeSize() / MB);
            @ColorInt final int primary = ResUtils.getColor(ResUtils.colorId(
                    "m4399_ope_color_primary"));
            downloadedSize.setText(TextHelper.buildSpannable(ResUtils.stringId(
                    "m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(totalSize,
                            new CharacterStyle[]{new ForegroundColorSpan(primary)}),
                    new Pair<>(ResUtils.getString(ResUtils.stringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(primary)})));
            if (autoInstall) {
                // Installs after 1000 ms on the main looper. The spinner started by the download
                // is not hidden here; installProgress hides it on value 5 or on a retriable
                // failure.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeController.installOrMerge(upgradeModel, installProgress);
                    }
                }, 1000);
            } else {
                setLoading(false);
                setPositiveButton(ResUtils.stringId("m4399_ope_upd_install_now"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UpgradeController.installOrMerge(upgradeModel, installProgress);
                            }
                        });
            }
        }
    }

    /**
     * Polls the latest byte count every REFRESH_INTERVAL_MS and redraws speed, size and
     * percentage. onProgress only stores numbers, so view work happens at most once per interval,
     * whatever the event rate.
     */
    private class SpeedProgressUpdater {
        public static final int REFRESH_INTERVAL_MS = 600;
        private final float totalBytes;
        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        private long lastSampleBytes;
        private long currentBytes;

        /**
         * The last sample and the current count both start at the first reported bytes, so bytes
         * already done before that report are not counted as speed.
         */
        public SpeedProgressUpdater(long currentBytes, float totalBytes) {
            this.totalBytes = totalBytes;
            this.speedView = findViewById(ResUtils.viewId("m4399_ope_upd_tv_speed"));
            this.sizeView = findViewById(ResUtils.viewId("m4399_ope_upd_tv_completed_size"));
            this.progressBar = findViewById(ResUtils.viewId("m4399_ope_upd_progress"));
            this.lastSampleBytes = currentBytes;
            this.currentBytes = currentBytes;
        }

        private void refreshViews() {
            speedView.setText(formatSpeed());
            sizeView.setText(formatText("%.1fM / %.1fM", currentBytes / MB, totalBytes / MB));
            // The percentage is truncated: 5,000,000 of 20,000,000 bytes gives 25, and 19,999,999
            // gives 99.
            progressBar.setProgress((int) (currentBytes / totalBytes * 100));
        }

        /**
         * The first refresh runs as soon as the view's queue allows, then repeats every 600 ms.
         * The sample is taken after drawing, so formatSpeed measures the bytes since the previous
         * tick. The loop ends once currentBytes reaches totalBytes, after the final state is
         * drawn.
         */
        void startRefreshing() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    lastSampleBytes = currentBytes;
                    if (currentBytes < totalBytes) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
        }

        private String formatSpeed() {
            // bytes per refresh interval --> KiB/s
            float kb = (currentBytes - lastSampleBytes) / (REFRESH_INTERVAL_MS * 1024f / 1000f);
            if (kb < 1024) {
                return formatText("%.1f KB/S", kb);
            }
            return formatText("%.1f M/S", kb / 1024);
        }
    }
}
