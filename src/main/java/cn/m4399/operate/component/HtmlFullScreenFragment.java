package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Web page that takes the whole screen unless isFullScreen() says otherwise.
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    /**
     * 1 means full screen unless the arguments or setMode say otherwise.
     */
    private int mode = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A mode from setMode survives onCreate only when the arguments lack MODE_KEY.
        if (getArguments() != null) mode = getArguments().getInt(MODE_KEY, mode);
    }

    /**
     * 0 keeps the host window as it is; any other mode makes it full screen.
     */
    protected void setMode(int mode) {
        this.mode = mode;
    }

    protected boolean isFullScreen() {
        return mode != 0;
    }

    /**
     * Closes the page from any thread, e.g. a JavaScript bridge.
     */
    protected void finishPage() {
        if (getActivity() == null) return;
        // runOnUiThread runs at once when already on the UI thread. Otherwise it posts.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The mode is read only here, so setMode after the view exists no longer changes the
        // window.
        if (isFullScreen()) DeviceUtils.fullScreen(getActivity());
    }
}
