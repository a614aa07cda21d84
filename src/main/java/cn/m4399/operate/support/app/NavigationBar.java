/*
 * Wraps the bar view inside a layout and offers chained setters for its return button, close
 * button, title and an optional tools area inflated from a stub. The NAV_ constants tell a host
 * where to place the bar. EmptyNavigationBar stands in when no bar is shown, so hosts can call the
 * listener setters unconditionally. ViewClickAction pairs a view id in the tools layout with its
 * click listener.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * Navigation bar with return and close buttons, a title and custom tools.
 */
public class NavigationBar {

    public static final int NAV_OUTSIDE = 0x0;
    public static final int NAV_INSIDE = 0x01;
    public static final int NAV_NONE = 0x02;

    private final ViewGroup bar;

    public NavigationBar(View rootView) {
        // findViewById also matches the view itself, so the view passed in may be the bar or any
        // ancestor of it.
        bar = (ViewGroup) rootView.findViewById(ResUtils.id("m4399_navigation_bar"));
    }

    public void setVisible(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public NavigationBar setCloseListener(View.OnClickListener clickListener) {
        View mClose = bar.findViewById(ResUtils.id("m4399_nav_close"));
        // The close button is made visible whenever a listener is set; hideClose hides it again.
        mClose.setVisibility(View.VISIBLE);
        mClose.setOnClickListener(clickListener);
        return this;
    }

    public NavigationBar setReturnListener(View.OnClickListener listener) {
        bar.findViewById(ResUtils.id("m4399_nav_return")).setOnClickListener(listener);
        return this;
    }

    public NavigationBar hideClose() {
        View mClose = bar.findViewById(ResUtils.id("m4399_nav_close"));
        if (mClose != null) mClose.setVisibility(View.GONE);
        return this;
    }

    /**
     * Only an Integer, taken as a string resource, or a String is shown. Any other type, including
     * a non-String CharSequence such as styled text, leaves the title unchanged.
     */
    public NavigationBar setTitle(Object title) {
        TextView mTitle = (TextView) bar.findViewById(ResUtils.id("m4399_nav_title"));
        if (title instanceof Integer) {
            mTitle.setText((Integer) title);
        } else if (title instanceof String) {
            mTitle.setText(String.valueOf(title));
        }
        return this;
    }

    public NavigationBar setActionListener(int tools, View.OnClickListener listener) {
        inflateTools(tools).setOnClickListener(listener);
        return this;
    }

    public NavigationBar addActions(int tools, ViewClickAction... actions) {
        View view = inflateTools(tools);
        // Actions whose id is absent from the tools layout are skipped.
        for (ViewClickAction action : actions) {
            View action_view = view.findViewById(action.viewId);
            if (action_view != null) {
                action_view.setOnClickListener(action.listener);
            }
        }
        return this;
    }

    /**
     * Points the stub at the given layout and inflates it; a stub inflates only once, so tools can
     * be set only once per bar.
     */
    private View inflateTools(int tools) {
        ViewStub stub = (ViewStub) bar.findViewById(ResUtils.id("m4399_nav_tools_container"));
        stub.setLayoutResource(tools);
        return stub.inflate();
    }

    static class EmptyNavigationBar extends NavigationBar {

        public EmptyNavigationBar(Context context) {
            // The root carries the bar id, so the base constructor finds it as the bar itself.
            super(createRootView(context));
        }

        private static ViewGroup createRootView(Context context) {
            RelativeLayout mRoot = new RelativeLayout(context);
            mRoot.setId(ResUtils.id("m4399_navigation_bar"));
            return mRoot;
        }

        @Override
        public NavigationBar hideClose() {
            return this;
        }

        @Override
        public NavigationBar setReturnListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar setCloseListener(View.OnClickListener clickListener) {
            return this;
        }
    }

    public static class ViewClickAction {
        final int viewId;
        final View.OnClickListener listener;

        public ViewClickAction(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }

}
