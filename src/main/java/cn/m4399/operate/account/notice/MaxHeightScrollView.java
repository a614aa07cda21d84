/*
 * A ScrollView that caps its own measured height at a dimension resource read in every
 * constructor, so content shorter than the cap keeps its natural height and taller content is
 * clipped to the cap and scrolls.
 */
package cn.m4399.operate.account.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.ResUtils;

public class MaxHeightScrollView extends ScrollView {

    // 最大高度
    private final int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight =
                getResources()
                        .getDimensionPixelOffset(
                                ResUtils.dimen("m4399_ope_notice_dialog_scroll_height"));
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxHeight =
                getResources()
                        .getDimensionPixelOffset(
                                ResUtils.dimen("m4399_ope_notice_dialog_scroll_height"));
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight =
                getResources()
                        .getDimensionPixelOffset(
                                ResUtils.dimen("m4399_ope_notice_dialog_scroll_height"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置view最大的高度
        if (maxHeight > 0) {
            // The parent's height spec is replaced by AT_MOST maxHeight. With a 400px cap, 300px
            // of content measures 300px and 600px of content measures 400px. A cap of zero or less
            // keeps the parent's spec.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        // 重新计算控件的宽高
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
