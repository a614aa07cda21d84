/*
 * Full-screen web page for submitting a complaint, opened by CustomerServiceJs with a URL from
 * ComplaintHelper. It registers a ComplaintsJSHandler under the name "CommitComplaintsSuccess", so
 * the page can report a finished submission, which dismisses this fragment. It also builds a
 * navigation bar with a return arrow, a service icon that goes back one page, and a return-to-game
 * text that sends the close broadcast and finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        // The page must call the bridge by exactly this name for the completion listener to fire.
        webView.addJsInterface(handler, "CommitComplaintsSuccess");
        handler.setListener(new ComplaintsJSHandler.CompletionListener() {
            @Override
            public void onCompleted() {
                dismiss();
            }
        });

        new NavigationBar(findView(ResUtils.id("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The arrow goes through onBackIntercepted, while the service icon below
                        // calls goBack; both are base-class behaviours.
                        onBackIntercepted();
                    }
                })
                .setTitle(getFragmentTitle())
                .addActions(
                        ResUtils.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ViewClickAction(
                                ResUtils.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goBack();
                                    }
                                }),
                        new NavigationBar.ViewClickAction(
                                ResUtils.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FragmentActivity fa = getActivity();
                                        // getActivity returns null once the fragment is detached,
                                        // so the broadcast and finish run only when
                                        // ActivityUtils.isValid accepts the activity.
                                        if (ActivityUtils.isValid(fa)) {
                                            // Broadcast before finish, the same order
                                            // CustomerServiceJs uses for its back-to-game code.
                                            UserCenterHelper.sendCloseBroadcast(fa);
                                            fa.finish();
                                        }
                                    }
                                }));
    }
}
