package cn.m4399.operate.aga.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The community (forum) page a notice or the pay check links to, shown as a web page when the
 * game-box app is not there to open it.
 */
public class BBSFragment extends HtmlFullScreenFragment {
}
