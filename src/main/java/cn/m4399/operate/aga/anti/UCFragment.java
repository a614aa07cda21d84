package cn.m4399.operate.aga.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The help or feedback page linked from the real-name dialogs.
 */
public class UCFragment extends HtmlFullScreenFragment {
}
