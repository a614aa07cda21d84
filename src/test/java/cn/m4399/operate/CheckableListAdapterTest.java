/*
 * Checks that a CheckableListAdapter over a GridView combines its item filter with checking. Items
 * the filter rejects render disabled and cannot be checked. checkFirstMatch selects the first item
 * that both passes the filter and matches its predicate.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckableListAdapterTest {
    /**
     * Holder does no view work; it gives the adapter a holder class to create and tag onto each
     * row, which the last assertion checks.
     */
    private static class Holder extends ItemViewHolder<Integer> {
        @Override
        protected void findViews(View convertView) {
        }

        @Override
        protected void bindItem(int position, Integer item) {
        }
    }

    @Test
    public void filteredItemsCannotBeCheckedAndFirstValidMatchIsChecked() {
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        CheckableListAdapter<Integer> adapter = new CheckableListAdapter<>(grid, Arrays.asList(5, 10, 30, 50),
                Holder.class, android.R.layout.simple_list_item_1);
        adapter.setItemFilter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer amount) {
                return amount >= 10;
            }
        });
        adapter.checkFirstMatch(new Predicate<Integer>() {
            @Override
            public boolean test(Integer amount) {
                return amount % 5 == 0;
            }
        });
        // 5 matches (5 % 5 == 0) but fails the filter (5 < 10), so the first item passing both is
        // 10, at position 1.
        assertTrue(adapter.getView(1, null, grid).isSelected());

        // Checking the filtered position 0 must have no effect: that row stays unselected and
        // position 1 keeps its check.
        adapter.checkItem(0);
        View first = adapter.getView(0, null, grid);
        assertFalse(first.isEnabled());
        assertFalse(first.isSelected());
        assertTrue(adapter.getView(1, null, grid).isSelected());
        assertTrue(first.getTag() instanceof Holder);
    }
}
