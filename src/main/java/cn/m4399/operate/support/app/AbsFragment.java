package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment: inflates getLayoutId() into rootView and calls initViews. It can be hosted in
 * an {@link AbsActivity} or shown as a dialog.
 */
public abstract class AbsFragment extends DialogFragment {

    static final String TITLE_KEY = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected View rootView;

    public static AbsFragment newInstance(Class<? extends AbsFragment> cls, Bundle args) {
        try {
            // This needs a public no-argument constructor. Any failure to create the fragment
            // comes back as IllegalArgumentException.
            AbsFragment fragment = cls.newInstance();
            // args may be null; getFragmentTitle then returns null.
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create fragment " + cls, e);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    /**
     * Builds the views; subclasses that add to it call super first.
     */
    protected void initView() {
        initViews();
    }

    /**
     * Reads the arguments; false closes the fragment.
     */
    protected boolean isValid() {
        return true;
    }

    protected boolean parseArguments() {
        return isValid();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the arguments are rejected, the fragment pops the back stack or finishes its host.
        if (!parseArguments()) goBack();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds rootView to the container
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        // Returns null before onCreateView has run.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    /**
     * The title set by the builder, as a string or a string resource; null when none.
     */
    protected String getFragmentTitle() {
        Object title = getArguments() == null ? null : getArguments().get(TITLE_KEY);
        if (title instanceof Integer) {
            // A resource id of 0 counts as no title.
            return (Integer) title != 0 ? getString((Integer) title) : null;
        }
        return title == null ? null : String.valueOf(title);
    }

    protected String getTitle() {
        return getFragmentTitle();
    }

    /**
     * Pops this fragment when the host has a back stack, otherwise finishes the host.
     */
    protected void goBack() {
        Activity activity = getActivity();
        if (activity == null) return;
        FragmentManager fm = getFragmentManager();
        // popBackStack is queued, so the fragment is still present when this returns.
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            activity.finish();
        }
    }

    protected void setViewVisible(int id, boolean visible) {
        View view = findView(id);
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setClickListener(int id, View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) view.setOnClickListener(listener);
    }

    /**
     * Shows another fragment in the host activity, optionally on the back stack.
     */
    protected void showFragment(AbsFragment fragment, boolean addToBack) {
        // Outside an AbsActivity host this does nothing.
        if (getActivity() instanceof AbsActivity) {
            ((AbsActivity) getActivity()).showFragment(fragment, addToBack);
        }
    }

    protected void startFragment(AbsFragment fragment, boolean addToBack) {
        showFragment(fragment, addToBack);
    }

    protected void finishActivity() {
        if (getActivity() != null) getActivity().finish();
    }

    protected void setOrientation(int orientation) {
        if (getActivity() != null) getActivity().setRequestedOrientation(orientation);
    }

    protected void setScreenOrientation(int orientation) {
        setOrientation(orientation);
    }

    /**
     * True when the fragment consumed the back press.
     */
    public boolean onBackIntercepted() {
        return false;
    }

    /**
     * handleBackPressed calls onBackPressed, which calls onBackIntercepted, so a subclass can
     * override any one of the three.
     */
    public boolean onBackPressed() {
        return onBackIntercepted();
    }

    /**
     * The host asks this first on a back press; true consumes it.
     */
    public boolean handleBackPressed() {
        return onBackPressed();
    }

    /**
     * Called by the host when its window state changes, e.g. it regains focus.
     */
    public void onStateChanged(int state) {
    }
}
