package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The generic host activity of the SDK's pages.
 */
public class OperateActivity extends AbsActivity {
}
