package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list or grid of items with at most one checked; the checked row's view is selected. Rows are
 * bound by a new holder of the given class for each row view; an item filter marks the items
 * that can't be checked, whose rows are shown disabled.
 */
public class CheckableListAdapter<T> extends BaseAdapter {
    private final AbsListView listView;
    private final List<T> items;
    private final Class<? extends ItemViewHolder<T>> holderClass;
    private final int layoutId;
    private Predicate<T> itemFilter;
    /**
     * -1 means no item is checked.
     */
    private int checked = -1;

    public CheckableListAdapter(AbsListView listView, List<T> items,
                                Class<? extends ItemViewHolder<T>> holderClass, int layoutId) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    /**
     * The current check is kept even when the new filter rejects that item. That row is then shown
     * both selected and disabled.
     */
    public void setItemFilter(Predicate<T> filter) {
        itemFilter = filter;
        notifyDataSetChanged();
    }

    /**
     * Checks the item when it passes the filter; any other item is unchecked.
     */
    public void checkItem(int position) {
        // If the filter rejects the position, the previous check is left as it was.
        if (isEnabled(position)) {
            checked = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Checks the first item that matches and passes the filter.
     */
    public void checkFirstMatch(Predicate<T> match) {
        // When nothing matches, the current check is left unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (isEnabled(i) && match.test(items.get(i))) {
                checkItem(i);
                return;
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // A null filter enables every item.
        return itemFilter == null || itemFilter.test(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever items are inserted or removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder<T> holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(listView.getContext()).inflate(layoutId, parent, false);
            // Only a newly inflated view gets a new holder. Recycled views reuse the holder kept
            // in their tag.
            holder = FragmentFactory.newInstance(holderClass);
            holder.findViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder<T>) convertView.getTag();
        }
        holder.bindItem(position, items.get(position));
        // Selected and enabled are set on every bind, because a recycled view still carries the
        // state of its previous row.
        convertView.setSelected(position == checked);
        convertView.setEnabled(isEnabled(position));
        return convertView;
    }
}
