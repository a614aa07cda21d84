package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import cn.m4399.operate.Toaster2;

/**
 * Watches connectivity and package changes while the check screen is up, so its steps are
 * checked again (network, game box installed or upgraded).
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive after the fragment is detached. States are refreshed only while
        // it is added.
        if (fragment.isAdded()) {
            fragment.refreshStepStates();
        }
    }

    /**
     * Opens the system's network settings.
     */
    static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // When the context is an activity, the start goes through it. Any other context uses the
        // overload that takes none.
        if (context instanceof Activity) {
            Toaster2.startActivity((Activity) context, intent);
        } else {
            Toaster2.startActivity(intent);
        }
    }
}
