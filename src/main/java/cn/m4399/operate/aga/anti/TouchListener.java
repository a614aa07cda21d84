package cn.m4399.operate.aga.anti;

import android.view.MotionEvent;

/**
 * Told of each press on an anti-addiction dialog.
 */
interface TouchListener {
    /**
     * AgaDialog calls this only for ACTION_DOWN events that no view consumed.
     */
    void onTouch(MotionEvent event);
}
