/*
 * Base fragment that switches the host activity to full screen through DeviceUtils, once its view
 * exists and the parent's onViewCreated has run.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Full screen
        DeviceUtils.fullScreen(getActivity());
    }
}
