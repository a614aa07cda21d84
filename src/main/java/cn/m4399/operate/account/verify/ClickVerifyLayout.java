/*
 * Builds, in code, a vertical click captcha made of a hint, an image frame and a row with a
 * refresh link and a submit button. The image frame stacks the image, a marker layer, and a status
 * overlay and spinner built by the BlockVerifyLayout helpers. Each lifted tap on the image while
 * loaded is true adds a point scaled into 544 x 306 space and places a numbered marker at the tap;
 * submit hands the listener a copy of the points in tap order. loaded is set by setCaptcha and
 * cleared by resetCaptcha and showLoadFailed. It decides whether taps count, what a status tap
 * does and, together with the points, whether hideLoading enables submit. Only resetCaptcha clears
 * the points and markers.
 */
package cn.m4399.operate.account.verify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Click captcha: the user taps the asked words on the image in order, then submits. Taps are
 * reported in the image's own 544 x 306 space, whatever size the image is shown at.
 */
public class ClickVerifyLayout extends LinearLayout {
    /**
     * Points are reported in this fixed space: addPoint scales each tap from the view's shown size
     * into it.
     */
    static final int IMAGE_WIDTH = 544;
    static final int IMAGE_HEIGHT = 306;
    /**
     * Marker side length in pixels; addPoint centres each marker on the tap.
     */
    private static final int MARKER_SIZE = 48;

    public interface Listener {
        /**
         * Receives pairs of (x, y) in image space, in the order they were tapped.
         */
        void onPointsSubmitted(List<Pair<Integer, Integer>> indexes);

        void onRefresh(boolean manual);
    }

    private final TextView hintView;
    private final FrameLayout imageFrame;
    private final ImageView imageView;
    private final FrameLayout markerLayer;
    private final TextView statusView;
    private final ProgressBar loadingView;
    private final Button submitButton;
    /**
     * The n-th entry matches the marker labelled n.
     */
    private final List<Pair<Integer, Integer>> points = new ArrayList<>();

    private Listener listener;
    private boolean loaded;

    public ClickVerifyLayout(Context context) {
        this(context, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        hintView = new TextView(context);
        hintView.setGravity(Gravity.CENTER);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        imageFrame = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageFrame.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The marker layer covers the whole frame above the image; the status and spinner are
        // added later, so they draw over the markers.
        markerLayer = new FrameLayout(context);
        imageFrame.addView(markerLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusView = BlockVerifyLayout.addStatusView(imageFrame);
        loadingView = BlockVerifyLayout.addLoadingView(imageFrame);
        addView(imageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        TextView refreshView = new TextView(context);
        refreshView.setText(ResUtils.stringId("m4399_ope_verify_refresh"));
        refreshView.setGravity(Gravity.CENTER);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefresh(true);
                }
            }
        });
        row.addView(refreshView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        submitButton = new Button(context);
        submitButton.setText(ResUtils.stringId("m4399_action_confirm"));
        // Submit stays off until the first point is added.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !points.isEmpty()) {
                    // A copy is sent, so later taps or a reset do not change the list the listener
                    // holds.
                    listener.onPointsSubmitted(new ArrayList<>(points));
                }
            }
        });
        row.addView(submitButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP adds a point, so each tap adds exactly one.
                if (event.getAction() == MotionEvent.ACTION_UP && loaded) {
                    addPoint(event.getX(), event.getY());
                }
                // Returning true for every event consumes ACTION_DOWN, which is what lets the
                // later ACTION_UP reach this listener.
                return true;
            }
        });
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an image shown, a status tap just hides the status; without one, it asks
                // for a manual reload.
                if (loaded) {
                    statusView.setVisibility(GONE);
                } else if (listener != null) {
                    listener.onRefresh(true);
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        submitButton.setEnabled(false);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
        // Submit comes back only when an image is loaded and at least one tap has been made.
        submitButton.setEnabled(loaded && !points.isEmpty());
    }

    /**
     * Clears the taps and the image.
     */
    public void resetCaptcha() {
        loaded = false;
        points.clear();
        markerLayer.removeAllViews();
        statusView.setVisibility(GONE);
        imageView.setImageBitmap(null);
        submitButton.setEnabled(false);
    }

    /**
     * Points and markers are left untouched here; a new image starts with no taps only if
     * resetCaptcha ran first.
     */
    public void setCaptcha(Bitmap captcha, String hint) {
        imageView.setImageBitmap(captcha);
        hintView.setText(hint);
        loaded = true;
    }

    public void notifyRefreshed() {
        showStatus(ResUtils.stringId("m4399_ope_verify_refreshed"));
    }

    public void showVerifyFailed() {
        // Unlike the slider version, this neither schedules a reload nor clears the taps.
        showStatus(ResUtils.stringId("m4399_ope_verify_failed"));
    }

    /**
     * The status then offers a tap to load again.
     */
    public void showLoadFailed() {
        // After this, taps on the image are ignored and a status tap asks for a reload.
        loaded = false;
        showStatus(ResUtils.stringId("m4399_ope_verify_load_failed"));
    }

    private void showStatus(int textRes) {
        statusView.setText(textRes);
        statusView.setVisibility(VISIBLE);
    }

    private void addPoint(float viewX, float viewY) {
        statusView.setVisibility(GONE);
        // Clamping to 1 avoids division by zero before the image has been laid out.
        int width = Math.max(imageView.getWidth(), 1);
        int height = Math.max(imageView.getHeight(), 1);
        // A tap at (320, 180) on an image shown at 1088 x 612 becomes (320 * 544 / 1088, 180 * 306
        // / 612) = (160, 90).
        int x = Math.round(viewX * IMAGE_WIDTH / width);
        int y = Math.round(viewY * IMAGE_HEIGHT / height);
        points.add(new Pair<>(x, y));

        TextView marker = new TextView(getContext());
        // The label is the point's 1-based position in the list.
        marker.setText(String.valueOf(points.size()));
        marker.setGravity(Gravity.CENTER);
        marker.setTextColor(Color.WHITE);
        marker.setBackgroundColor(0xCC3B99FC);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MARKER_SIZE, MARKER_SIZE);
        // Margins are in view pixels, not image space, so the marker's centre lands on the tap.
        lp.leftMargin = Math.round(viewX) - MARKER_SIZE / 2;
        lp.topMargin = Math.round(viewY) - MARKER_SIZE / 2;
        markerLayer.addView(marker, lp);
        submitButton.setEnabled(true);
    }
}
