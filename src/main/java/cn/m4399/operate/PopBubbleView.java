/*
 * Draws a speech bubble with a pointing arrow, an optional title, wrapped message lines, an
 * optional trailing link label, a close icon and a count, and routes touches on those parts. The
 * static layoutLines and applyLinkOffset fill the PanelConfig with wrapped lines and heights that
 * measureHeight reads, so they must run on the content before measuring. onDraw walks textY
 * downward through title, lines and count, recording the hit rectangles that onTouchEvent tests.
 * The Builder produces a density-scaled Style, and getCount, isCountVisible, isTextOnly,
 * onCountClick and onCloseClick are default hooks.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于辅助创建气泡大小与显示内容。
 */
@SuppressLint("ViewConstructor")
class PopBubbleView extends View {
    /**
     * Static and reassigned by every constructor, so all instances share the last loaded strings.
     * wrapLinesWithSuffix sees moreLabel only after some view has been constructed.
     */
    private static String countFormat;

    private static String moreLabel;
    final Layout layout;
    private final RectF bubbleRect = new RectF();
    final Paint paint;
    private final Path arrowPath = new Path();

    // 内容区域
    FloatPanel.PanelConfig content;
    private FloatPanel.VoidCallback listener;

    // 样式
    final Style style;

    /**
     * Hit areas are filled in during onDraw; before the first draw they are empty and no touch can
     * match them.
     */
    private final Rect closeRect = new Rect();
    private final Rect linkRect = new Rect();
    private final Rect countRect = new Rect();

    // 当前绘制位置的纵坐标
    private int textY;

    PopBubbleView(Context context, Style style) {
        super(context);

        this.style = style;
        layout = new Layout();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        countFormat = ResUtils.getString(ResUtils.stringId(""));
        moreLabel = ResUtils.getString(ResUtils.stringId(""));
    }

    static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Greedy wrapping: for each line it measures all remaining text and shortens the end one
     * character at a time until the slice fits. The next line then starts there, with the end
     * reset to the full length. With room for four characters, "abcdef" tries 6, 5 and then 4
     * characters and yields "abcd" and "ef".
     */
    private static String[] wrapLines(FloatPanel.PanelConfig config, Paint paint,
                                      int textViewWidth) {
        List<String> lines = new ArrayList<>();
        int end = config.message.length();
        int start = 0;
        // 每行尽量取最长的、能放下的文字
        while (start < end) {
            if (paint.measureText(config.message, start, end)
                    <= textViewWidth) {
                lines.add(config.message.substring(start, end));
                start = end;
                end = config.message.length();
            } else {
                end--;
            }
        }
        String[] lineArray = new String[lines.size()];

        for (int i = 0; i < lines.size(); i++) {
            lineArray[i] = lines.get(i);
        }

        lines.clear();

        return lineArray;
    }

    /**
     * The label is joined onto the last line only if the joined text is strictly narrower than the
     * width; otherwise it becomes an extra line of its own. An empty message stays empty and gets
     * no label.
     */
    private static String[] wrapLinesWithSuffix(FloatPanel.PanelConfig config,
                                                Paint paint,
                                                int textViewWidth) {
        String[] wrapped = wrapLines(config, paint, textViewWidth);
        if (wrapped.length == 0) {
            return wrapped;
        }

        String tail = wrapped[wrapped.length - 1];
        if (paint.measureText(tail + moreLabel) < textViewWidth) {
            wrapped[wrapped.length - 1] = tail + moreLabel;
        } else {
            String[] copied = new String[wrapped.length + 1];
            System.arraycopy(wrapped, 0, copied, 0, wrapped.length);
            copied[wrapped.length] = moreLabel;
            wrapped = copied;
        }
        return wrapped;
    }

    /**
     * Height is the text height plus padding above and below. Below minHeight, a bubble with a
     * title is raised to minHeight and one without just gets one more padding. With defaults at
     * density 1 (padding 16, minHeight 85), a text height of 40 gives 72, then 85 with a title or
     * 88 without.
     */
    int measureHeight() {
        if (content == null) {
            return 0;
        }

        float textHeight = computeTextHeight();

        int bubbleHeight = (int) (textHeight + style.dimens.padding * 2);
        if (bubbleHeight < style.dimens.minHeight) {
            bubbleHeight = TextHelper
                    .isAllNotEmpty(content.title)
                    ? style.dimens.minHeight : bubbleHeight + style.dimens.padding;
        }

        // Arrows on sides 3 and 4 sit above or below the body, so those sides add radius to the
        // height.
        if (layout.arrowSide == 3 || layout.arrowSide == 4) {
            bubbleHeight += style.dimens.radius;
        }

        return bubbleHeight;
    }

    private void drawTitle(Canvas canvas) {
        if (!TextHelper.isAllNotEmpty(content.title)) {
            return;
        }

        applyTitleStyle();
        // drawText places text on its baseline, so textY steps down by the title size before
        // drawing and by paddingBottom after.
        textY = textY + style.dimens.titleSize;
        canvas.drawText(content.title, layout.left + style.dimens.padding, textY, paint);
        textY = textY + style.dimens.paddingBottom;
    }

    private void drawContent(Canvas canvas) {
        // Without a title the starting y is raised to one and a half times its value; with
        // layout.top 0 and padding 16, textY goes from 16 to 24.
        if (!TextHelper.isAllNotEmpty(content.title)) {
            textY = (int) (textY * 1.5);
        }

        applyContentStyle();

        String[] lines = content.lines;
        // All lines but the last are drawn here, each advancing textY by textSize and gap. The
        // last line is handled below because it may carry the link label.
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i];
            textY = textY + style.dimens.textSize;
            canvas.drawText(line, layout.left + style.dimens.padding, textY, paint);

            textY = textY + style.dimens.gap;
        }

        if (lines.length == 0) {
            return;
        }
        String last = lines[lines.length - 1];
        textY = textY + style.dimens.textSize;
        // For a cancelable panel, the last line loses its final four characters, the remainder is
        // measured, and moreLabel is drawn in the more style right after it. linkRect spans the
        // label from one textSize above the baseline, widened by hitSlop on the left, right and
        // bottom.
        if (content.cancelable) {
            last = last.substring(0, last.length() - 4);
            float bodyWidth = paint.measureText(last);
            applyMoreStyle();
            canvas.drawText(moreLabel, bodyWidth + style.dimens.padding + layout.left, textY, paint);

            int left = (int) (bodyWidth + style.dimens.padding + layout.left);
            int right = (int) (left + paint.measureText(moreLabel));
            linkRect.set(
                    left - style.dimens.hitSlop,
                    textY - style.dimens.textSize,
                    right + style.dimens.hitSlop,
                    textY + style.dimens.hitSlop);
        }
        // The content style is restored after the label so the last line is not drawn with the
        // more style's paint.
        applyContentStyle();
        canvas.drawText(last, layout.left + style.dimens.padding, textY, paint);
        textY = textY + style.dimens.gap;
    }

    /**
     * linesHeight is n text heights plus n - 1 gaps: three lines at textSize 12 and gap 8 give 36
     * + 16 = 52. lineHeight is one step of 20.
     */
    static void layoutLines(FloatPanel.PanelConfig config, Paint paint, Style.Dimens dimens) {
        String[] lines = config.cancelable ? wrapLinesWithSuffix(config, paint, dimens.textWidth) :
                wrapLines(config, paint, dimens.textWidth);
        config.lines = lines;

        int lineCount = lines.length;
        config.lineHeight = dimens.textSize + dimens.gap;
        config.linesHeight = lineCount * dimens.textSize + (lineCount - 1) * dimens.gap;
    }

    /**
     * titleHeight is zero without a title, otherwise titleSize plus paddingBottom, matching the
     * steps drawTitle takes.
     */
    static void applyLinkOffset(FloatPanel.PanelConfig config, Style.Dimens dimens) {
        config.titleHeight = !TextHelper
                .isAllNotEmpty(config.title)
                ? 0 : dimens.paddingBottom + dimens.titleSize;
    }

    private void drawCloseIcon(Canvas canvas) {
        // compute the area of close icon
        int pad = style.dimens.margin;

        // The icon is a square of side margin, inset by margin from the bubble's top and right
        // edges. At width 200, margin 8 and no right inset it spans x 184 to 192 and y 8 to 16,
        // and closeRect extends it by hitSlop on every side.
        int left = getWidth() - pad * 2 - layout.right;
        int top = pad + layout.top;
        int right = getWidth() - pad - layout.right;
        int bottom = pad * 2 + layout.top;
        Drawable deleteIcon = style.icons.deleteIcon;
        deleteIcon.setBounds(left, top, right, bottom);
        closeRect.set(left - style.dimens.hitSlop,
                      top - style.dimens.hitSlop,
                      right + style.dimens.hitSlop,
                      bottom + style.dimens.hitSlop);
        deleteIcon.draw(canvas);
    }

    private float computeTextHeight() {
        float textHeight;
        // Unless the view is text only, one extra lineHeight is reserved for the count row drawn
        // below the lines.
        if (isTextOnly()) {
            textHeight = content.linesHeight + content.titleHeight;
        } else {
            textHeight = content.linesHeight + content.titleHeight + content.lineHeight;
        }
        return textHeight;
    }

    private boolean contains(Rect rect, float x, float y) {
        // Comparisons are strict, so a point exactly on an edge misses.
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    private void fireListener() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    void setListener(FloatPanel.VoidCallback listener) {
        this.listener = listener;
    }

    int getCount() {
        return 0;
    }

    /**
     * Alpha is set after the colour because Paint.setColor also replaces the alpha; 0x80 draws the
     * content at about half opacity.
     */
    void applyContentStyle() {
        paint.setColor(style.colors.titleColor);
        paint.setAlpha(0x80);
        paint.setTextSize(style.dimens.textSize);
    }

    void applyCountStyle() {
        paint.setColor(style.colors.countColor);
        paint.setAlpha(0x42);
        paint.setTextSize(style.dimens.textSize);
    }

    void applyTitleStyle() {
        paint.setTextSize(style.dimens.titleSize);
        paint.setColor(style.colors.textColor);
        paint.setAlpha(0xFF);
    }

    private void applyMoreStyle() {
        paint.setTextSize(style.dimens.textSize);
        paint.setColor(style.colors.textColor);
        paint.setAlpha(0xFF);
    }

    private void resetPaint() {
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(0xFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (content == null) {
            return;
        }

        // The bubble is filled before any text so the text lands on top. textY is reset on each
        // draw because the drawing steps advance it, and drawCount reads where drawContent left
        // it.
        drawBubble(canvas);

        textY = layout.top + style.dimens.padding;

        drawTitle(canvas);
        drawContent(canvas);
        drawCloseIcon(canvas);
        drawCount(canvas);
    }

    private void drawBubble(Canvas canvas) {
        // fill main shape of the widget
        resetPaint();

        // The body is inset by the Layout offsets, which leaves that strip free for the arrow.
        bubbleRect.set(layout.left,
                       layout.top,
                       getWidth() - layout.right,
                       getHeight() - layout.bottom);
        canvas.drawRoundRect(bubbleRect, style.dimens.radius, style.dimens.radius, paint);

        // draw the arrow
        float arrowX = layout.arrowX * getWidth();
        float arrowY = layout.arrowY * getHeight();

        float x1, y1, x2, y2;

        // The arrow is a triangle whose apex lies on the view edge of arrowSide and whose base,
        // arrowSize wide, sits radius inside that edge, centred on arrowX or arrowY as a fraction
        // of the view size. For side 1 with height 100, arrowY 0.5, radius 8 and arrowSize 11, the
        // apex is (0, 50) and the base runs from (8, 45) to (8, 55). Any side other than 1, 2 or 3
        // is drawn at the bottom.
        if (layout.arrowSide == 2) {
            arrowX = getWidth();
            x2 = arrowX - style.dimens.radius;
            y2 = (style.dimens.arrowSize >> 1) + arrowY;
            y1 = arrowY - (style.dimens.arrowSize >> 1);
            x1 = x2;
        } else if (layout.arrowSide == 1) {
            x2 = style.dimens.radius + 0.0F;
            y2 = (style.dimens.arrowSize >> 1) + arrowY;
            arrowX = 0;
            y1 = arrowY - (style.dimens.arrowSize >> 1);
            x1 = x2;
        } else if (layout.arrowSide == 3) {
            y1 = style.dimens.radius + 0.0F;
            x1 = arrowX - (style.dimens.arrowSize >> 1);
            x2 = (style.dimens.arrowSize >> 1) + arrowX;
            y2 = y1;
            arrowY = 0;
        } else {
            arrowY = getHeight();
            y2 = arrowY - style.dimens.radius;
            x1 = arrowX - (style.dimens.arrowSize >> 1);
            x2 = (style.dimens.arrowSize >> 1) + arrowX;
            y1 = y2;
        }
        arrowPath.reset();
        arrowPath.moveTo(arrowX, arrowY);
        arrowPath.lineTo(x1, y1);
        arrowPath.lineTo(x2, y2);
        arrowPath.close();

        canvas.drawPath(arrowPath, paint);
    }

    boolean isCountVisible() {
        return false;
    }

    boolean isTextOnly() {
        return false;
    }

    private void drawCount(Canvas canvas) {
        if (isTextOnly()) {
            return;
        }

        // The count is right-aligned, ending rightMargin inside the bubble's right edge, with its
        // baseline one textSize below where the content ended. When the view is exactly minHeight
        // tall, the baseline moves to padding above the bottom instead.
        String count = String.format(countFormat, getCount());
        applyCountStyle();

        int textX = (int) (getWidth() - layout.right - style.dimens.rightMargin
                - paint.measureText(count));
        int textY = this.textY + style.dimens.textSize;

        if (getHeight() == style.dimens.minHeight) {
            textY = getHeight() - style.dimens.padding;
        }

        canvas.drawText(count, textX, textY, paint);

        int right = (int) (textX + paint.measureText(count));
        // The hit area starts at the content's end textY, not at the top of the count text, and
        // extends hitSlop to the left, right and below.
        countRect.set(textX - style.dimens.hitSlop,
                      this.textY,
                      right + style.dimens.hitSlop,
                      textY + style.dimens.hitSlop);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs reuse the width's mode. Without content the view asks for zero size;
        // otherwise it asks for the style width and the computed height.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (content == null) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, widthMode),
                    MeasureSpec.makeMeasureSpec(0, widthMode));
        } else {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(style.dimens.width, widthMode),
                    MeasureSpec.makeMeasureSpec(measureHeight(), widthMode));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (content == null) {
            return false;
        }

        // Only ACTION_DOWN is tested, in the order close, link, count, so the first matching area
        // wins. Every event is consumed while content is set.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float px = event.getX();
            float py = event.getY();
            if (contains(closeRect, px, py)) {
                onCloseClick(true);
            } else if (content.cancelable && contains(linkRect, px, py)) {
                fireListener();
            } else if (isCountVisible() && contains(countRect, px, py)) {
                onCountClick(true);
            }
        }

        return true;
    }

    void onCountClick(boolean close) {

    }

    void onCloseClick(boolean fireAction) {

    }

    static class Layout {
        int left, top, right, bottom;
        float arrowX, arrowY;
        int arrowSide;

        /**
         * All four offsets are cleared first so only the arrow's side keeps an inset. Side 1
         * insets the left, 3 the top and 4 the bottom, and any other value, such as 2, insets the
         * right.
         */
        void setArrowSide(int side, int arrowOffset) {
            arrowSide = side;
            left = top = right = bottom = 0;
            if (side == 1) {
                left = arrowOffset;
            } else if (side == 3) {
                top = arrowOffset;
            } else if (side == 4) {
                bottom = arrowOffset;
            } else {
                right = arrowOffset;
            }
        }

        /**
         * Fractions of the view size: drawBubble multiplies them by the width and height.
         */
        void setArrowOffset(float arrowX, float arrowY) {
            this.arrowX = arrowX;
            this.arrowY = arrowY;
        }
    }

    /**
     * Style of helper view to decorate the content.
     */
    static class Style {
        final Colors colors = new Colors();
        final Dimens dimens = new Dimens();
        final Icons icons = new Icons();

        static class Icons {
            Drawable deleteIcon;
        }

        static class Dimens {
            // width of the bubble view
            int width;
            // minimum height of the bubble view
            int minHeight;

            int padding;
            // distance between the title and the content
            int paddingBottom;
            int gap;
            int margin;
            int rightMargin;

            int titleSize;
            int textSize;
            int radius;
            int arrowSize;

            int textWidth;
            int hitSlop;
        }

        static class Colors {
            int textColor;
            int titleColor;
            int countColor;
        }
    }

    static class Builder {
        private final Context context;

        private final Style style;

        /**
         * density and fontScale are the pixel sizes of one dp and one sp, so every default scales
         * with the display. At density 1 the text width is 200 - 2 * 16 - 8 = 160, and the arrow
         * base is (int) (1.4142135 * 8) = 11.
         */
        private void applyDefaults() {
            float density = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            float fontScale = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    1, context.getResources().getDisplayMetrics());

            // Dimens
            Style.Dimens dimens = style.dimens;
            dimens.padding = (int) (density * 16);
            dimens.paddingBottom = (int) (fontScale * 10);
            dimens.gap = (int) (density * 8);
            dimens.margin = dimens.gap;
            dimens.rightMargin = (int) (density * 22);
            dimens.titleSize = (int) (fontScale * 14);
            dimens.textSize = (int) (fontScale * 12);
            dimens.radius = dimens.gap;
            dimens.arrowSize = (int) (1.4142135f * dimens.gap);
            dimens.minHeight = (int) (density * 85);
            dimens.width = (int) (density * 200);
            dimens.textWidth = dimens.width - dimens.padding * 2 - dimens.gap;
            dimens.hitSlop = (int) (density * 10);

            // Colors
            style.colors.textColor = Color.parseColor("");
            style.colors.titleColor = 0xFF000000;
            style.colors.countColor = 0xFF000000;

            // Icons
            style.icons.deleteIcon = ResUtils
                    .getDrawable(ResUtils.drawableId("m4399_ope_ball_pop_delete"));
        }

        Style getStyle() {
            return style;
        }

        /**
         * Private, so instances come from newBuilder. Defaults are applied as soon as the Style
         * exists, and getStyle hands out that same mutable Style.
         */
        private Builder(Context context) {
            this.context = context;
            style = new Style();

            applyDefaults();
        }
    }
}
