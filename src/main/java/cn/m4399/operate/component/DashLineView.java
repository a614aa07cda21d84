/*
 * Draws a dashed line through the center of the view, horizontal or vertical, with its look read
 * from the view's tag. The tag is a comma list of orientation, color, dash length and gap length,
 * for example "h, #999999, 4, 2"; all whitespace is removed before splitting. Only "h", in any
 * case, means horizontal; anything else means vertical.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.ResUtils;

public class DashLineView extends View {
    private static final String horizontalFlag = "h";
    private final boolean horizontal;
    private final Paint linePaint;
    private final Path linePath;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tag must be a String with at least four pieces and integer dp values in the last
        // two; otherwise construction throws.
        String tag = (String) getTag();
        tag = tag.replaceAll("\\s*", "");
        String[] pieces = tag.split(",");
        horizontal = horizontalFlag.equalsIgnoreCase(pieces[0]);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(parseColor(pieces[1]));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{
                ResUtils.dpToPx(Integer.parseInt(pieces[2])),
                ResUtils.dpToPx(Integer.parseInt(pieces[3]))
        }, 0));

        linePath = new Path();
    }

    private int parseColor(String colorStr) {
        try {
            return Color.parseColor(colorStr);
        } catch (Exception error) {
            error.printStackTrace();
            // An unparsable color falls back to transparent, so nothing visible is drawn.
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The path is reused, so it is reset before each draw.
        linePath.reset();
        if (horizontal) {
            // Stroke thickness equals the view's full cross size, and the line runs through its
            // middle; for example, a 4px tall view is stroked 4px thick at y = 2.
            linePaint.setStrokeWidth(height);
            linePath.moveTo(0, height >> 1);
            linePath.lineTo(width, height >> 1);
        } else {
            linePaint.setStrokeWidth(width);
            linePath.moveTo(width >> 1, 0);
            linePath.lineTo(width >> 1, height);
        }

        canvas.drawPath(linePath, linePaint);
    }
}
