/*
 * EditText for activation codes: a long press reads the first clipboard item and asks
 * ActivationManager whether it is a code. If it is, a floating tooltip is added straight to the
 * WindowManager, centered above the field. Tapping the tooltip writes the code into the field and
 * dismisses it, and a touch outside its bounds also dismisses it. While the tooltip is showing, a
 * global-layout listener re-measures it and moves it to follow the field.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ActivationManager;
import cn.m4399.operate.ResUtils;

public class InputCdkView extends EditText {

    public InputCdkView(Context context) {
        this(context, null);
    }

    private final PasteTooltip tooltip;

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tooltip = new PasteTooltip(context, this);
    }

    // Paste from clipboard to input, will check the text is cdk or not firstly.
    public boolean pasteFromClipboard() {
        String text = getClipboardText();
        if (ActivationManager.isCdk(text)) {
            tooltip.show(text);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean performLongClick() {
        // super is not called and true is returned, so the long press is consumed here and
        // EditText's own long-press handling does not run.
        pasteFromClipboard();
        return true;
    }

    @Nullable
    private String getClipboardText() {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            ClipData data = manager.getPrimaryClip();
            if (data != null && data.getItemCount() > 0) {
                CharSequence text = data.getItemAt(0).getText();
                if (text != null) {
                    return text.toString();
                }
            }
        }
        return null;
    }

    /**
     * Owns one view added directly to the window; showing records whether that view is believed
     * attached, so dismiss and refreshPosition know when to act.
     */
    private static class PasteTooltip {
        private final Context context;
        private final EditText input;
        private final View view;

        // The content text.
        private String cdkText = "";
        /**
         * The tooltip's rectangle in screen coordinates; it supplies the window layout params and
         * is the hit area for the outside-touch check.
         */
        private Rect bounds = new Rect();
        // Status
        private boolean showing = false;
        private final WindowManager.LayoutParams params;

        public PasteTooltip(@NonNull Context context, @NonNull EditText editText) {
            this.context = context;
            this.input = editText;

            this.view = inflate(context,
                    ResUtils.layout("m4399_ea_activation_view_paste_cdk_tool_tip"), null);
            // Prepare param for attach to window.
            params = new WindowManager.LayoutParams();
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.START | Gravity.TOP;
            // FLAG_WATCH_OUTSIDE_TOUCH lets the view receive touches outside itself, and that is
            // what drives the outside dismiss.
            params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // User may cilck to paste the content of the layout.
            view.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Raw screen coordinates are compared with the screen-space bounds; returning
                    // false leaves inside touches free to reach the click listener.
                    if (!bounds.contains(Math.round(event.getRawX()),
                            Math.round(event.getRawY()))) {
                        // User touch out of tip, so dismiss.
                        dismiss();
                    }
                    return false;
                }
            });
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setText(PasteTooltip.this.cdkText);
                    // Puts the cursor at the end of the pasted code.
                    input.setSelection(PasteTooltip.this.cdkText.length());
                    dismiss();
                }
            });
        }

        @SuppressLint("SetTextI18n")
        private void showText(@NonNull String cdk) {
            this.cdkText = cdk;
            ((TextView) view.findViewById(ResUtils.id("m4399_ea_id_paste_cdk_text")))
                    .setText(context.getString(ResUtils.string("m4399_ea_activation_paste_cdk")) + cdk);
        }

        private void updateLayoutParams() {
            params.width = bounds.width();
            params.height = bounds.height();
            params.x = bounds.left;
            params.y = bounds.top;
        }

        // We are going to show in a proper position, so the view size need to be measured.

        private void measureAndPosition() {
            // UNSPECIFIED for both width and height lets the tooltip take its natural size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, widthSpec);
            int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
            // Get lattest position.
            int[] pos = new int[2];
            input.getLocationOnScreen(pos);

            // Example: a field at (100, 500) that is 300 wide, with a 200x60 tooltip, gives left =
            // 100 + (300 - 200) / 2 = 150 and top = 500 - 60 = 440. A tooltip wider than the field
            // starts left of it, and near the top of the screen top can be negative.
            int left = pos[0] + (input.getWidth() - w) / 2, top = pos[1] - h;

            bounds = new Rect(left, top, left + w, top + h);
        }

        public void show(@NonNull String cdk) {
            // There is a tooltip showing.
            dismiss();
            showText(cdk);
            addToWindow();
        }

        /**
         * Does nothing unless showing; removal errors are ignored and showing is cleared either
         * way.
         */
        private void dismiss() {
            if (showing) {
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .removeView(view);
                    // removeOnGlobalLayoutListener exists only from API 16; refreshPosition
                    // returns early once showing is false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception ignore) {
                }
                showing = false;
            }
        }

        // Refresh the view position to the lattest.
        private void refreshPosition() {
            // Layout callbacks may still arrive after dismiss, so this guard avoids updating a
            // detached view.
            if (!showing) {
                return;
            }

            measureAndPosition();
            updateLayoutParams();
            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .updateViewLayout(view, params);
            } catch (Exception ignore) {
            }
        }

        /**
         * Fires on layout passes of the tooltip view's tree and re-reads the field's screen
         * position on each one.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        refreshPosition();
                    }
                };

        private void addToWindow() {
            measureAndPosition();
            updateLayoutParams();

            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .addView(view, params);
                // The listener is attached to the tooltip view's own tree only after addView
                // succeeds.
                view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception ignore) {
            }
            // showing is set even if addView threw, so a later dismiss tries removeView and
            // silently ignores the failure.
            showing = true;
        }
    }
}
