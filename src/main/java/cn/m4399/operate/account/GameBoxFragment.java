package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Invisible relay in a translucent page: it starts the game box with the action it was given and
 * hands the game box's answer to GameBoxOauth, which finishes the page.
 */
public class GameBoxFragment extends AbsFragment {
    private final GameBoxOauth oauth = new GameBoxOauth();

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_account_relay_fragment");
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the game box has already been started.
        if (savedInstanceState == null) {
            // Missing arguments pass a null action to launchGameBox.
            String action = getArguments() == null ? null
                    : getArguments().getString(GameBoxOauth.KEY_ACTION_OAUTH);
            oauth.launchGameBox(this, action);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered, whatever its request code.
        oauth.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }
}
