package cn.m4399.operate;

import android.view.View;

/**
 * Holds the views of one row of a {@link CheckableListAdapter}: found once per row view, then
 * bound to the item of each position the view shows.
 */
public abstract class ItemViewHolder<T> {
    /**
     * Called once per row view, to find its views.
     */
    protected abstract void findViews(View convertView);

    /**
     * Called for each position the row view shows.
     */
    protected abstract void bindItem(int position, T item);
}
