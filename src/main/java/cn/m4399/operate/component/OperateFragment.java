/*
 * Abstract base that gives full-screen fragments the ActivityStack singleton and its current user,
 * both looked up again on each call.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.UserInfo;

public abstract class OperateFragment extends AbsFullScreenFragment {

    protected final ActivityStack getActivityStack() {
        return ActivityStack.getInstance();
    }

    protected final UserInfo getUserInfo() {
        return getActivityStack().getUser();
    }
}
