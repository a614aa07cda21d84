/*
 * LinearLayout that rounds two corners, picked by orientation at construction. In portrait the
 * top-left and top-right corners are rounded; in landscape the top-left and bottom-left ones are.
 * On API 21 and later, onDraw installs an outline whose rect reaches one radius past the bottom
 * edge (portrait) or the right edge (landscape), so the other corners round outside the view and
 * look square. The same draw adds elevation, translation and outline clipping. Below 21 it clips
 * the canvas to a path built from cornerRadii and the size saved in onMeasure.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;

public class CornerLinearLayout extends LinearLayout {
    /**
     * Eight values, an x and a y radius per corner, in Path order: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private final float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

    private final boolean portrait;
    private final int cornerRadius;

    private int measuredWidth;
    private int measuredHeight;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // 10 dp in pixels, shared by the outline and the clip path.
        cornerRadius = UserCenterHelper.dp2px(10);
        portrait = UserCenterHelper.isPortrait();

        setCornerRadii(
                cornerRadius,
                portrait ? cornerRadius : 0,
                0,
                portrait ? 0 : cornerRadius
        );
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        // 21版本才支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Example in portrait with a 300x200 view and a 30 px radius: the rect is
                    // 300x230, so the rounded bottom corners lie below the view and only the top
                    // ones show.
                    Rect rect = new Rect(
                            0, 0,
                            portrait ? view.getWidth() : view.getWidth() + cornerRadius,
                            portrait ? view.getHeight() + cornerRadius : view.getHeight()
                    );
                    outline.setRoundRect(rect, cornerRadius);
                }
            });

            // These are set again on every draw. Translation is 6 dp down in portrait or 6 dp
            // right in landscape, judged from the game config read now, not from the portrait
            // field.
            setElevation(ResUtils.dpToPx(6));

            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                setTranslationY(ResUtils.dpToPx(6));
            } else {
                setTranslationX(ResUtils.dpToPx(6));
            }

            setTranslationZ(ResUtils.dpToPx(4));
            setClipToOutline(true);
        } else {
            int left = this.getScrollX();
            int top = this.getScrollY();
            int right = left + measuredWidth;
            int bottom = top + measuredHeight;

            Path path = new Path();
            // top and bottom follow scrollY, so the clip lines up with the visible area while
            // scrolled; the size comes from the last onMeasure.
            path.addRoundRect(new RectF(0, top, right, bottom), cornerRadii, Path.Direction.CW);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached for the pre-21 clip path in onDraw.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    private void setCornerRadii(float topLeftRadius, float topRightRadius, float bottomEndRadius, float bottomStartRadius) {
        cornerRadii[0] = topLeftRadius;
        cornerRadii[1] = topLeftRadius;
        cornerRadii[2] = topRightRadius;
        cornerRadii[3] = topRightRadius;
        cornerRadii[4] = bottomEndRadius;
        cornerRadii[5] = bottomEndRadius;
        cornerRadii[6] = bottomStartRadius;
        cornerRadii[7] = bottomStartRadius;
    }
}
