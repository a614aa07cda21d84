/*
 * Builds, in code, a vertical captcha view with three parts: an image frame, a row holding the
 * slider and a refresh link, and a hint. The image frame stacks the background, the jigsaw piece,
 * a status overlay and a spinner. The owner drives it through setCaptchaInfo, the loading and
 * failure methods and resetCaptcha, and hears back through Listener. onRefresh is called when a
 * reload is wanted, and onSlideEnd is called with the piece's x when the user lets go. captchaInfo
 * is the shared state: while it is null the piece never moves, releases are not reported,
 * hideLoading keeps the slider off and a tap on the status asks for a reload. Positions are held
 * in background bitmap pixels and multiplied by the displayed-to-bitmap width ratio before they
 * are drawn.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * Slider jigsaw captcha: the piece moves along its row with the slider, and releasing the slider
 * reports how far it went, in background image pixels.
 */
public class BlockVerifyLayout extends LinearLayout {
    /**
     * Slider progress runs from 0 to this value, and imageX maps it linearly onto the piece's
     * travel, so the slider resolution does not depend on the image size.
     */
    private static final int SLIDER_MAX = 1000;
    /**
     * Milliseconds that showVerifyFailed(true) waits before autoRefresh asks for a new captcha.
     */
    private static final long REFRESH_DELAY = 800L;

    /**
     * The manual flag is true from the refresh link or a status tap and false from autoRefresh;
     * onSlideEnd gets the piece's left edge in background pixels.
     */
    public interface Listener {
        void onRefresh(boolean manual);

        void onSlideEnd(int x);
    }

    private final FrameLayout imageFrame;
    private final ImageView backgroundView;
    private final ImageView pieceView;
    private final ProgressBar loadingView;
    private final TextView statusView;
    private final SeekBar slider;
    private final TextView hintView;

    private Listener listener;
    private CaptchaInfo captchaInfo;
    /**
     * Posted by showVerifyFailed and cancelled by resetCaptcha; with no listener set it does
     * nothing.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onRefresh(false);
            }
        }
    };

    public BlockVerifyLayout(Context context) {
        this(context, null);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        imageFrame = new FrameLayout(context);
        backgroundView = new ImageView(context);
        backgroundView.setAdjustViewBounds(true);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        // adjustViewBounds with a wrapped height lets the frame's height follow the bitmap's
        // aspect ratio at full width.
        imageFrame.addView(backgroundView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pieceView = new ImageView(context);
        pieceView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The piece starts at 0 x 0 in the top-left corner; movePiece sizes it and places it by
        // translation, so its layout position stays at the origin.
        imageFrame.addView(pieceView, new FrameLayout.LayoutParams(0, 0, Gravity.START | Gravity.TOP));
        // The status and spinner are added after the images, so they draw above the piece.
        statusView = addStatusView(imageFrame);
        loadingView = addLoadingView(imageFrame);
        addView(imageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        slider = new SeekBar(context);
        slider.setMax(SLIDER_MAX);
        // Zero width with weight 1 gives the slider all the width the refresh link leaves.
        row.addView(slider, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView refreshView = new TextView(context);
        refreshView.setText(ResUtils.stringId("m4399_ope_verify_refresh"));
        refreshView.setPadding(24, 24, 24, 24);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(true);
            }
        });
        row.addView(refreshView);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hintView = new TextView(context);
        hintView.setGravity(Gravity.CENTER);
        hintView.setText(ResUtils.stringId("m4399_ope_verify_block_hint"));
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for setProgress calls from code, so putting the progress back to
                // 0 also snaps the piece back to the left edge.
                movePiece(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a new drag clears any leftover status, such as a failure message.
                statusView.setVisibility(GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release at progress 0 is not reported, so a touch that never moved the thumb
                // sends nothing.
                if (listener != null && captchaInfo != null && seekBar.getProgress() > 0) {
                    listener.onSlideEnd(imageX(seekBar.getProgress()));
                }
            }
        });
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a captcha held, the tap does nothing and the status stays until the next
                // drag; without one (after showLoadFailed), the tap asks for a manual reload.
                if (captchaInfo == null) {
                    refresh(true);
                }
            }
        });
    }

    /**
     * The status text over a captcha image (hidden until a status shows); ClickVerifyLayout has it too.
     */
    static TextView addStatusView(FrameLayout imageFrame) {
        TextView statusView = new TextView(imageFrame.getContext());
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(Color.WHITE);
        statusView.setBackgroundColor(0x99000000);
        statusView.setVisibility(GONE);
        imageFrame.addView(statusView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return statusView;
    }

    /**
     * The spinner over a captcha image while it loads.
     */
    static ProgressBar addLoadingView(FrameLayout imageFrame) {
        ProgressBar loadingView = new ProgressBar(imageFrame.getContext());
        loadingView.setVisibility(GONE);
        imageFrame.addView(loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return loadingView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        // Blocks dragging while a request is running.
        slider.setEnabled(false);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
        // The slider comes back only if a captcha is held, so after showLoadFailed it stays
        // disabled.
        slider.setEnabled(captchaInfo != null);
    }

    /**
     * Forgets the current captcha and puts the slider back to its start.
     */
    public void resetCaptcha() {
        // Removes a pending auto refresh so a reset does not cause a second reload.
        removeCallbacks(autoRefresh);
        captchaInfo = null;
        // Any progress callback this causes reaches movePiece with captchaInfo already null, so it
        // returns at once.
        slider.setProgress(0);
        statusView.setVisibility(GONE);
        backgroundView.setImageBitmap(null);
        pieceView.setImageBitmap(null);
    }

    public void setCaptchaInfo(CaptchaInfo info) {
        // info is read directly below, so it must not be null.
        captchaInfo = info;
        backgroundView.setImageBitmap(info.background);
        pieceView.setImageBitmap(info.piece);
        // If the progress was already 0, no change callback fires, which is why the posted move
        // below is needed.
        slider.setProgress(0);
        slider.setEnabled(true);
        // The background is laid out before the piece can be scaled to it.
        backgroundView.post(new Runnable() {
            @Override
            public void run() {
                movePiece(slider.getProgress());
            }
        });
    }

    public void notifyRefreshed() {
        showStatus(ResUtils.stringId("m4399_ope_verify_refreshed"));
    }

    /**
     * Puts the slider back; with refresh, a new captcha is loaded after a short pause.
     */
    public void showVerifyFailed(boolean refresh) {
        // Through onProgressChanged this also moves the piece back to the start.
        slider.setProgress(0);
        showStatus(ResUtils.stringId("m4399_ope_verify_failed"));
        if (refresh) {
            // Removing first keeps at most one auto refresh pending when failures come quickly.
            removeCallbacks(autoRefresh);
            postDelayed(autoRefresh, REFRESH_DELAY);
        }
    }

    /**
     * The status then offers a tap to load again.
     */
    public void showLoadFailed() {
        // Clearing the captcha turns a status tap into a reload request and stops hideLoading from
        // enabling the slider.
        captchaInfo = null;
        slider.setEnabled(false);
        showStatus(ResUtils.stringId("m4399_ope_verify_load_failed"));
    }

    private void refresh(boolean manual) {
        if (listener != null) {
            listener.onRefresh(manual);
        }
    }

    private void showStatus(int textRes) {
        statusView.setText(textRes);
        statusView.setVisibility(VISIBLE);
    }

    /**
     * Divides the displayed width by the bitmap width: a 320 px background shown 640 px wide gives
     * 2.0. Before layout the view width is 0, so the scale is 0; the fallback of 1 only guards
     * against a missing or zero-width bitmap.
     */
    private float scale() {
        if (captchaInfo == null || captchaInfo.background == null
                || captchaInfo.background.getWidth() == 0) {
            return 1f;
        }
        return (float) backgroundView.getWidth() / captchaInfo.background.getWidth();
    }

    private void movePiece(int progress) {
        if (captchaInfo == null || captchaInfo.piece == null) {
            return;
        }
        float scale = scale();
        ViewGroup.LayoutParams lp = pieceView.getLayoutParams();
        // The piece is scaled by the same factor as the background, so it keeps its size relative
        // to the gap.
        lp.width = Math.round(captchaInfo.piece.getWidth() * scale);
        lp.height = Math.round(captchaInfo.piece.getHeight() * scale);
        pieceView.setLayoutParams(lp);
        // Both y and the slider x are in background pixels, so both get the same scale.
        pieceView.setTranslationY(captchaInfo.y * scale);
        pieceView.setTranslationX(imageX(progress) * scale);
    }

    /**
     * The slider position as the piece's left edge in background pixels.
     */
    private int imageX(int progress) {
        if (captchaInfo == null || captchaInfo.background == null) {
            return 0;
        }
        // Travel is the background width minus the piece width: a 300 px background and a 60 px
        // piece give 240, so progress 500 maps to 120 and progress 1000 maps to 240, where the
        // piece's right edge meets the image edge.
        int range = captchaInfo.background.getWidth()
                - (captchaInfo.piece == null ? 0 : captchaInfo.piece.getWidth());
        // A piece wider than the background gives a negative range, which is clamped so x stays 0.
        return Math.round((float) progress * Math.max(range, 0) / SLIDER_MAX);
    }
}
