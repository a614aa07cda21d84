/*
 * Starts and hosts a chain of fragments in the activity's content area. A Builder packs the entry
 * fragment's class name, an optional theme and the caller's extras into the intent. On a fresh
 * start, onCreate applies the theme and then builds the entry fragment by reflection, passing a
 * copy of all extras as its arguments. Later screens come through addFragment or showFragment.
 * Back presses and window focus changes go to the fragment on top first.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Host activity of fragments: the builder names the entry fragment, the theme and the arguments;
 * every extra of the start intent reaches the entry fragment's arguments.
 */
public abstract class AbsActivity extends FragmentActivity {

    static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    static final String KEY_THEME = "AbsActivity.KEY_THEME";

    public static Builder builder(Activity activity, Class<? extends AbsActivity> hostClass) {
        return new Builder(activity, hostClass);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The theme is read and set before super.onCreate so that it applies to the views the
        // activity creates; 0 means no theme was given.
        int theme = intent.getIntExtra(KEY_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager brings the fragments back by itself.
        if (savedInstanceState != null) return;

        // A start without an entry name has nothing to show, so the activity closes.
        String entry = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        if (entry == null) {
            finish();
            return;
        }
        // The name is the one withEntryFragment stored; if no class by that name loads, the
        // activity closes.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends AbsFragment> cls = (Class<? extends AbsFragment>) Class.forName(entry);
            // All extras are copied, including the entry and theme keys, so the fragment's
            // arguments also hold those two values.
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            addFragment(AbsFragment.newInstance(cls, args));
        } catch (ClassNotFoundException e) {
            finish();
        }
    }

    public void addFragment(AbsFragment fragment) {
        // add stacks the fragment over the current one. commitAllowingStateLoss commits even after
        // the state is saved, and such a change is not kept in the saved state.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public void showFragment(AbsFragment fragment, boolean addToBack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, fragment.getClass().getName());
        if (addToBack) ft.addToBackStack(fragment.getClass().getName());
        ft.commitAllowingStateLoss();
    }

    @Nullable
    protected AbsFragment topFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment instanceof AbsFragment ? (AbsFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        AbsFragment top = topFragment();
        // When the top fragment handles the back press, the activity's default back handling is
        // skipped.
        if (top != null && top.handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AbsFragment top = topFragment();
        // The top fragment gets 1 when the window gains focus and 0 when it loses it.
        if (top != null) top.onStateChanged(hasFocus ? 1 : 0);
    }

    public static class Builder {
        private final Activity activity;
        private final Intent intent;
        /**
         * The default of -1, like any negative code, makes start use plain startActivity.
         */
        private int requestCode = -1;

        Builder(Activity activity, Class<? extends AbsActivity> hostClass) {
            this.activity = activity;
            this.intent = new Intent(activity, hostClass);
        }

        public Builder withEntryFragment(Class<? extends AbsFragment> fragmentClass) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Builder withTheme(int themeRes) {
            intent.putExtra(KEY_THEME, themeRes);
            return this;
        }

        public Builder setArgs(Bundle args) {
            // putExtras merges into the intent, so a key set by an earlier call is overwritten by
            // args holding the same key; a null bundle is ignored.
            if (args != null) intent.putExtras(args);
            return this;
        }

        public Builder withExtra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        /**
         * A code of 0 or more starts the host for a result.
         */
        public Builder forResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public void start() {
            // Only a request code of 0 or more returns a result to the calling activity.
            if (requestCode >= 0) activity.startActivityForResult(intent, requestCode);
            else activity.startActivity(intent);
        }
    }
}
