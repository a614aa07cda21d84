/*
 * Custom view that turns a small HTML-like markup into one record per character, wraps those
 * records into lines and draws them one by one. setLabel or updateLabel calls setText, which
 * parses tags into Char entries, measures line height and requests layout. onMeasure runs
 * layoutLines to split lines and spread the leftover width of wrapped lines as spacing after each
 * character. onDraw paints each line and stores each character's hit box. onTouchEvent matches a
 * touch against those boxes and reports a tapped link. Layout, drawing and touch share the chars,
 * lines and lineBaselines lists, so measuring must happen before drawing.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view that draws each character itself and widens the spacing of wrapped lines so they
 * fill the width. Supports these tags:
 *
 * <ul>
 * <li>font with color</li>
 * <li>b around font with color</li>
 * <li>b</li>
 * <li>a with href, optionally with a style color</li>
 * <li>font with size, in sp</li>
 * <li>br</li>
 * </ul>
 */
public class AlignTextView extends View {

    /**
     * The order of the alternatives fixes the group numbers read in parseLabels: font color (1,
     * 2), bold font color (3, 4), bold (5), link (6, 7), link with color (8, 9, 10), font size
     * (11), br (none). Bold content may be empty. The other content groups need non-space
     * characters, so a tag whose content holds spaces is not matched and stays literal text.
     */
    private static final String tagPattern = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</" +
            "font\\s*?>|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</" +
            "font\\s*?>\\s*?</b\\s*?>|<b\\s*?>(\\S*?)</b\\s*?>|<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</" +
            "a\\s*?>|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</" +
            "a\\s*?>|<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|<br\\s*?/\\s*?>";

    /**
     * Height of one line in pixels, taken from bold font metrics.
     */
    private float lineHeight;
    private float lineSpacing;
    private float horizontalPadding;
    private float verticalPadding;
    private float textSize;
    private int textColor;

    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Baselines of the lines drawn so far in the current onDraw; drawLine reads the previous entry
     * for each character's top edge.
     */
    private final ArrayList<Float> lineBaselines = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Char> chars = new ArrayList<>();

    /**
     * Pixels per sp and per dp. Field initializers run after View's constructor, so resources are
     * available here.
     */
    private final float spUnit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics()
    );
    private final float dpUnit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()
    );
    private Callback<String> labelClickListener;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    private void setLineSpacing(float dp) {
        lineSpacing = dp * dpUnit;
    }

    private void setTextSizeSp(float sp) {
        textSize = sp * spUnit;
        paint.setTextSize(textSize);
    }

    private void setTextColor(int color) {
        textColor = color;
        paint.setColor(color);
    }

    private void init() {
        // Defaults are 13sp text, no padding, line spacing of a tenth of the text size and black
        // text; parsing the empty text leaves no characters.
        textSize = 13 * spUnit;
        horizontalPadding = 0 * dpUnit;
        verticalPadding = horizontalPadding;
        lineSpacing = textSize * 0.1f;
        textColor = Color.BLACK;
        text = "";

        parseLabels();
        measureLineHeight();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    public void setHorizontalPadding(float dp) {
        horizontalPadding = dp * dpUnit;
    }

    public void setVerticalPadding(float dp) {
        verticalPadding = dp * dpUnit;
    }

    /**
     * Don't call {@param setText(String)} for refreshing text, but call
     * {@param setLabel(String, int, float, int)} or
     * {@param updateLabel(String, int, float, int)} instead.
     *
     * @param text The label to show or hide. Hide if it is null or empty.
     * @param color The label's text color.
     * @param spacing Space between lines.
     * @param textSize Label size in the unit of sp.
     */
    public void setLabel(String text, int color,
                         float spacing, int textSize) {
        // Visibility follows the text, but setText ignores a null text, so the old content stays
        // in place, hidden.
        this.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(ResUtils.getColor(color));
        setLineSpacing(spacing);
        // Color and size are set before parsing because each plain Char takes textColor when it is
        // created; a font size tag in the text then overrides this size.
        setTextSizeSp(textSize);
        setText(text);
    }

    public void updateLabel(String text, int color,
                                    float spacing, int textSize) {
        this.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(ResUtils.getColor(color));
        setLineSpacing(spacing);
        setTextSizeSp(textSize);
        setText(text);
        // Same steps as setLabel, plus an explicit redraw.
        invalidate();
    }

    private void setText(String text) {
        if (null == text) {
            return;
        }
        this.text = text;
        parseLabels();
        // Line height is measured again after parsing because a font size tag may have changed
        // textSize.
        measureLineHeight();
        requestLayout();
    }

    /**
     * Set link clicker.
     *
     * @param listener The callback has one argument, the string after a[href].
     */
    public void setOnALabelClick(Callback<String> listener) {
        labelClickListener = listener;
    }

    private void measureLineHeight() {
        paint.setTextSize(textSize);
        // Bold metrics are used so a line fits the widest typeface in use; the height is bottom
        // minus top of the font.
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        lineBaselines.clear();
        // The first baseline sits textSize below the top padding, and each later one is lineHeight
        // plus lineSpacing lower. For textSize 39, lineHeight 50 and spacing 4 this gives 39, 93
        // and 147 px.
        float baseLine = verticalPadding + textSize;
        for (int i = 0; i < lines.size(); i++) {
            drawLine(canvas, lines.get(i), baseLine, i);
            lineBaselines.add(baseLine);
            baseLine += lineHeight + lineSpacing;
        }
    }

    private float getMaxLineWidth() {
        ArrayList<Float> lineWidths = new ArrayList<>();

        for (Line line : lines) {
            // Each character adds its width plus the line's spacing, so a wrapped line sums to
            // exactly the available width plus padding.
            float lineWidth = horizontalPadding * 2;
            for (Char c : line.items) {
                lineWidth += c.width + line.spacing;
            }
            lineWidths.add(lineWidth);
        }

        // lines always holds at least one line here, because layoutLines adds a final line and
        // onMeasure calls it first.
        return Collections.max(lineWidths);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec size is used, whatever its mode. The view then sizes itself exactly to the
        // widest line and the computed text height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float textHeight = layoutLines(width);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int)getMaxLineWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)textHeight, MeasureSpec.EXACTLY)
        );
    }

    public boolean isInRange(float origin, float rangeLo, float rangeHi) {
        // True exactly when rangeLo <= origin <= rangeHi. Below the range, max gives rangeLo;
        // above it, min gives rangeHi; neither equals origin.
        return Math.max(rangeLo, origin) == Math.min(origin, rangeHi);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        for (Char c : chars) {
            float[] xRange = c.xRange;
            // Ranges stay null for characters never drawn, such as line break markers, or for any
            // character before the first draw.
            if (null == xRange || null == c.yRange) {
                continue;
            }

            if (isInRange(x, xRange[0], xRange[1])
                    && isInRange(y, c.yRange[0], c.yRange[1])
                    && !TextUtils.isEmpty(c.link)) {
                // Returns false after reporting, so the view does not consume this event.
                labelClickListener.onResult(new Response2<>(Response2.SUCCESS, c.link));
                return false;
            }
        }

        return super.onTouchEvent(event);
    }

    private void drawLine(Canvas canvas, Line line, float baseline, int lineIndex) {
        int itemCount = line.items.length;
        float x = horizontalPadding;
        for (int i = 0; i < itemCount; i++) {
            Char c = line.items[i];
            Typeface typeface = c.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            paint.setColor(c.color);
            canvas.drawText(c.text, x, baseline, paint);
            // The hit box covers the glyph plus the spacing after it, so the gaps on a justified
            // line belong to the character on their left.
            c.xRange = new float[]{x, x + c.width + line.spacing};
            // Vertically, the box runs from the previous line's baseline (or the top of the view
            // for the first line) down to this baseline.
            c.yRange = 0 == lineIndex ? new float[] {0, baseline} :
                    new float[] {lineBaselines.get(lineIndex - 1), baseline};
            x += c.width + line.spacing;
        }
    }

    private float layoutLines(float expectedWidth) {
        lines.clear();

        // Width left for glyphs after padding on both sides.
        float availableWidth = expectedWidth - horizontalPadding * 2;
        float currentLineWidth = 0;
        int lineCountStartingFromFirst = 0;
        int lineStart = 0;

        for (int i = 0; i < chars.size(); i++) {
            Char c = chars.get(i);
            if (c.lineBreak) {
                // A break marker ends the line with zero spacing and is not itself part of any
                // line.
                lines.add(createLine(lineStart, i, 0));
                lineStart = i + 1;
                ++lineCountStartingFromFirst;
                currentLineWidth = 0;
                continue;
            }
            if (c.bold) {
                // Each character is measured in its own typeface, and the width is stored for
                // drawing and hit testing.
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            float charWidth = paint.measureText(c.text);
            c.width = charWidth;
            currentLineWidth += charWidth;

            // The overflowing character starts the next line, and the line before it is justified.
            // Example: with width 100, three 30px glyphs fit (90) and a fourth makes 120. Spacing
            // is (100 - 120 + 30) / 3 = 3.33, so the three glyphs plus spacing fill 100.
            if (currentLineWidth > availableWidth) {
                float lineSpacing = (availableWidth - currentLineWidth + charWidth) /
                        (i - lineStart);
                lines.add(createLine(lineStart, i, lineSpacing));
                currentLineWidth = c.width;
                ++lineCountStartingFromFirst;
                lineStart = i;
            }
        }

        // The last line, after the final break or wrap, is left-aligned with zero spacing and is
        // added even when empty.
        lines.add(createLine(lineStart, chars.size(), 0));

        // n lines take n line heights, n-1 gaps and the top and bottom padding. For example, 3
        // lines of 50 with spacing 4 and no padding give 158.
        return (lineCountStartingFromFirst + 1) * lineHeight +
                lineCountStartingFromFirst * lineSpacing +
                verticalPadding * 2;
    }

    private Line createLine(int start, int end, float spacing) {
        Line line = new Line();
        // end is exclusive.
        line.items = new Char[end - start];
        line.spacing = spacing;
        for (int i = start; i < end; i++) {
            line.items[i - start] = chars.get(i);
        }
        return line;
    }

    private void parseLabels() {
        chars.clear();

        Pattern pattern = Pattern.compile(tagPattern);
        List<Span> spans = new ArrayList<>();

        final int colorGroupIndex = 1;
        final int contentGroupIndex = 2;
        final int boldColorGroupIndex = 3;
        final int boldContentGroupIndex = 4;
        final int boldGroupIndex = 5;
        final int linkGroupIndex = 6;
        final int linkLabelGroupIndex = 7;
        final int linkColorLabelLinkGroupIndex = 8;
        final int linkColorGroupIndex = 9;
        final int linkColorLabelGroupIndex = 10;
        final int fontSizeTag = 11;

        // This first pass collects one Span per tag match, in text order; the second pass below
        // interleaves the spans with plain characters.
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            Span span = new Span();
            span.tag = matcher.group(0);
            if (null != matcher.group(colorGroupIndex)) {
                span.color = Color.parseColor(matcher.group(colorGroupIndex));
                span.content = matcher.group(contentGroupIndex);
            } else if (null != matcher.group(boldColorGroupIndex)) {
                span.color = Color.parseColor(matcher.group(boldColorGroupIndex));
                span.content = matcher.group(boldContentGroupIndex);
                span.bold = true;
            } else if (null != matcher.group(boldGroupIndex)) {
                // Bold-only content keeps the default color, as does a link without a style.
                span.content = matcher.group(boldGroupIndex);
                span.bold = true;
                span.color = textColor;
            } else if (null != matcher.group(linkGroupIndex)) {
                span.link = matcher.group(linkGroupIndex);
                span.content = matcher.group(linkLabelGroupIndex);
                span.color = textColor;
            } else if (null != matcher.group(linkColorLabelLinkGroupIndex)) {
                span.link = matcher.group(linkColorLabelLinkGroupIndex);
                span.color = Color.parseColor(matcher.group(linkColorGroupIndex));
                span.content = matcher.group(linkColorLabelGroupIndex);
            } else if (null != matcher.group(fontSizeTag)) {
                // Font size is in unit sp.
                float size = 13;
                try {
                    size = Float.parseFloat(matcher.group(fontSizeTag));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The size applies to the whole view at once, not just to later text; the last
                // size tag wins, and an unparsable value falls back to 13.
                setTextSizeSp(size);
                span.content = "";
            } else {
                // Only br reaches this branch; the word serves as a line break marker that is
                // checked below.
                span.content = "enter";
            }
            spans.add(span);
        }

        int cursor = 0;
        for (Span span : spans) {
            // Searching from the cursor finds the tag occurrence that follows the text already
            // consumed.
            int index = text.indexOf(span.tag, cursor);
            for (int i = cursor; i < index; i++) {
                Char c = new Char(textColor);
                c.text = String.valueOf(text.charAt(i));
                chars.add(c);
            }
            cursor = index;
            // Empty content, from a size tag or an empty bold tag, adds one empty Char of zero
            // width.
            if (span.content.isEmpty()) {
                Char c = new Char(textColor);
                c.text = "";
                chars.add(c);
            } else if (span.content.equals("enter")) {
                Char c = new Char(textColor);
                c.text = "";
                c.lineBreak = true;
                chars.add(c);
            } else {
                // Example: for "a<b>cd</b>" the a stays plain, and c and d become bold Chars in
                // the default color.
                for (char cc : span.content.toCharArray()) {
                    Char c = new Char(textColor);
                    c.text = String.valueOf(cc);
                    c.color = span.color;
                    c.bold = span.bold;
                    c.link = span.link;
                    chars.add(c);
                }
            }
            cursor += span.tag.length();
        }

        // Text after the last tag is copied as plain characters.
        for (int i = cursor; i < text.length(); i++) {
            Char c = new Char(textColor);
            c.text = String.valueOf(text.charAt(i));
            chars.add(c);
        }
    }

    private static class Span {
        String tag;
        String content;
        int color;
        boolean bold;
        String link;
    }

    private static class Char {
        String text;
        int color;
        boolean bold;
        float width;
        String link;
        boolean lineBreak;
        /**
         * Hit box in view pixels, set by drawLine; null until the character is drawn.
         */
        float[] xRange;
        float[] yRange;

        Char(int color) {
            this.color = color;
        }
    }

    private static class Line {
        Char[] items;
        /**
         * Extra pixels added after each character; zero for a line ending in a break and for the
         * last line.
         */
        float spacing;
    }
}
