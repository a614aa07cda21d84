/*
 * Lays out chips left to right, wrapping to a new line when a chip would pass the right edge. The
 * last child is kept as an add-item action view, and new chips are always inserted just before it.
 * populate rebinds chips from a list within a child-count limit, while addChip adds one chip or,
 * at the limit, overwrites the last one. The selected chip's tag is read as the current ChipItem.
 * onMeasure and onLayout use the same wrap test, so measured height and laid-out lines agree.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;

import java.util.List;

public class ChipGroup extends ViewGroup {
    /**
     * Spacings are given in dp and converted to pixels once in the constructor.
     */
    private static final int horizontalSpacingDp = 12;
    private static final int verticalSpacingDp = 10;
    private final float horizontalSpacing;
    private final float verticalSpacing;
    private final float bottomPadding;
    private int limit;
    private OnChipClickListener itemClickListener;
    private ChipItem selection;

    public ChipGroup(Context context) {
        this(context, null);
    }

    public ChipGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // On a density of 2.0, these give 24 px horizontal spacing, 20 px vertical spacing and 4
        // px of bottom padding.
        horizontalSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, horizontalSpacingDp, dm);
        verticalSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, verticalSpacingDp, dm);
        bottomPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, dm);
    }

    /**
     * Rebinds existing chips in place and only creates new ones while the child count stays below
     * the limit; extra items are dropped, and chips beyond the items are removed.
     */
    public void populate(final List<? extends ChipItem> items, int checkedIdx, int limit) {
        // The limit bounds the total child count, the action view included.
        this.limit = limit;

        for (int i = 0; i < items.size(); i++) {
            View reusedView = getChildAt(i);
            int childCount = getChildCount();

            // Every index before the action view already has a chip, so the view is rebound to the
            // new item rather than recreated.
            if (reusedView != null
                    && i < childCount - 1) { // Skip the last child, the add-item action view
                // Bind the item to the reused view
                items.get(i)
                        .bindChip(reusedView);
                continue;
            }

            // i has reached the action view's index, so a new chip is inserted before it. For
            // example, with children [A, B, +], limit 4 and three items, i = 2 adds one chip and
            // the group grows to four children.
            if (i == childCount - 1 && childCount < this.limit) {
                reusedView = createChipView();
                items.get(i)
                        .bindChip(reusedView);
                continue;
            }

            // Reached when i is already past the action view's index, for example an empty group
            // at i = 0; at the limit, the item is dropped.
            if (childCount < this.limit) {
                reusedView = createChipView();
                items.get(i)
                        .bindChip(reusedView);
            }
        }
        // Surplus chips would keep stale items; the action view stays last.
        while (getChildCount() - 1 > items.size()) {
            removeViewAt(items.size());
        }

        // checkedIdx indexes children; if it points at the action view, the early return leaves
        // the selection unchanged.
        setSelected(getChildAt(checkedIdx));
    }

    public void addChip(ChipItem chip) {
        int childCount = getChildCount();
        View reusedView;
        // At the limit, the chip just before the action view is reused for the new item instead of
        // a view being added.
        if (childCount == limit) {
            reusedView = getChildAt(childCount - 2);
            selection = chip;    // Override last one
        } else { // new chip, create view
            reusedView = createChipView();
            // Listeners are rebound because each one captures its index, and a newly inserted view
            // shifts the action view's index.
            bindChildClicks();
        }
        chip.bindChip(reusedView);
        setSelected(reusedView);
    }

    private View createChipView() {
        View newGroupedChip = AppContext.getLayoutInflater()
                .inflate(ResUtils.layout("m4399_pay_channel_chip_item"), this, false);
        // Inserting at getChildCount() - 1 keeps the action view last.
        super.addView(newGroupedChip, getChildCount() - 1);
        return newGroupedChip;
    }

    private void bindChildClicks() {
        int count = getChildCount();
        // Bind clicks for every child, including newly added chips
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final int pos = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pos is the child's index when listeners were last bound; tapping the action
                    // view still reaches the listener, while setSelected then leaves the selection
                    // unchanged.
                    itemClickListener.onChipClick(ChipGroup.this, child, pos);
                    setSelected(child);
                }
            });
        }
    }

    private void setSelected(View viewToSelect) {
        int last = getChildCount() - 1;
        // Walks from the end, so the action view is checked first and returns early before any
        // chip is deselected.
        for (int i = last; i > -1; i--) {
            View anotherChip = getChildAt(i);

            if (viewToSelect == anotherChip) {
                if (i == last) {
                    return; // Skip last add-item action view
                }
                anotherChip.setSelected(true);
                // The selection comes from the view's tag, so only chips whose bindChip stores
                // their item as the tag are reported correctly.
                selection = (ChipItem) viewToSelect.getTag();
            } else {
                anotherChip.setSelected(false);
            }
        }
    }

    public ChipItem getSelection() {
        return selection;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int width = r - l;
        int border = width - getPaddingRight();
        // my is the 1-based line number of the current child.
        int my = 1;
        int y, x = getPaddingLeft();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            x += w;
            if (x > border) { // Switch to new line
                x = getPaddingLeft() + w;
                my++;
            }

            y = my * h + (my - 1) * (int) verticalSpacing;
            child.layout(x - w, y - h, x, y);
            x += horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int width = size
                - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();

        int x = 0, height = 0, line = 1;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Passing 0 as both specs means UNSPECIFIED, so each chip reports its natural size.
            child.measure(0, 0);

            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            if (x + w > width) { // Switch to new line
                x = w;
                line++;
            } else {
                x += w;
            }
            x += horizontalSpacing;
            // Height uses the current child's height for every line, so rows are sized as if all
            // chips were equally tall.
            height = line * h + (line - 1) * (int) verticalSpacing;
        }

        // The width is taken straight from the spec size, whatever the measure mode.
        setMeasuredDimension(size, height + (int) bottomPadding);
    }

    public void setItemClickListener(OnChipClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        // Listeners are bound at once for the children that already exist.
        bindChildClicks();
    }

    public interface OnChipClickListener {
        void onChipClick(ChipGroup parent, View child, int index);
    }
}
