/*
 * Shows the quit-game dialog. The positive button finishes the activity on top of ActivityStack
 * and reports true to the listener. The negative button only closes the dialog and reports false.
 * While the dialog builds its content, it adds rows for the forum, the strategy and the gift in
 * that order, each only when both of its config strings are non-empty. When none of the three was
 * added, it adds one row that opens the game box. Each row takes its label text, label background
 * and description from ITEMS.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class QuitGameDialog {
    // Rows: forum, strategy, gift, empty; columns: label text, label background, description.
    private static final int[][] ITEMS = {
            {ResUtils.stringId("m4399_ope_game_box_game_forum"), ResUtils.drawableId("m4399_ope_shape_r4_green"), ResUtils.stringId("m4399_ope_quit_forum_description"),},
            {ResUtils.stringId("m4399_ope_game_box_strategy"), ResUtils.drawableId("m4399_ope_quit_strategy_label_bg"), ResUtils.stringId("m4399_ope_quit_strategy_description"),},
            {ResUtils.stringId("m4399_ope_game_box_gift"), ResUtils.drawableId("m4399_ope_quit_gift_label_bg"), ResUtils.stringId("m4399_ope_quit_gift_description"),},
            {ResUtils.stringId("m4399_ope_main_empty_title"), ResUtils.drawableId("m4399_ope_quit_dialog_empty_label_bg"), ResUtils.stringId("m4399_ope_quit_empty_open_description"),}};

    /**
     * Adds the row to parent before looking up its views, so parent's child count already includes
     * it; the first row added, whichever it is, hides its divider.
     */
    private void addItem(LinearLayout parent, final int[] action, View.OnClickListener l) {
            View item = AppContext.inflate(ResUtils.layoutId("m4399_ope_quit_item"));
            item.setOnClickListener(l);
            parent.addView(item);

            TextView iconView = (TextView) item.findViewById(ResUtils.id("m4399_ope_id_tv_quit_ic"));
            // action holds resource ids, so setText here takes a string resource id.
            iconView.setText(action[0]);
            iconView.setBackgroundResource(action[1]);

            TextView contentView = (TextView) item.findViewById(ResUtils.id("m4399_ope_id_tv_quit_content"));
            contentView.setText(action[2]);

            // 移除第一条分隔条
            if (parent.getChildCount() == 1) {
                item.findViewById(ResUtils.id("m4399_id_divider")).setVisibility(View.GONE);
            }
    }

    void show(final Activity activity, final OperateCenter.OnQuitGameListener listener) {

        AbsDialog.DialogParams params = new AbsDialog.DialogParams() //
                .setWidthRes(ResUtils.dimen("m4399_ope_quit_dialog_width")) //
                .setPositiveText(ResUtils.stringId("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishes the stack's current activity, which may differ from the
                                // activity the dialog was shown on, then closes the dialog before
                                // telling the listener.
                                ActivityStack.getInstance().getActivity().finish();
                                dialog.dismiss();

                                listener.onQuitGame(true);
                            }
                        }) //
                .setNegativeText(ResUtils.stringId("m4399_ope_quit_stay_at_game"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                listener.onQuitGame(false);
                            }
                        }).setLayoutRes(ResUtils.layoutId("m4399_ope_quit_dialog"));

        new ActionDialog(activity, params) {

            @Override
            protected void initData() {
                LinearLayout list = (LinearLayout) findViewById(ResUtils
                        .id("m4399_ope_id_ll_quit"));

                // Rows are chosen from the config held by ActivityStack at the time the content is
                // built.
                final ConfigModel config = ActivityStack.getInstance().getConfig();

                final boolean isCircle = forumIsEnable(activity, list, config);

                final boolean isRating = raiderIsEnable(activity, list, config);

                final boolean isGift = giftIsEnable(activity, list, config);

                // All three helpers have already run and added their rows, so this only decides
                // the fallback row.
                if (!(isCircle | isRating | isGift)) {
                    addEmptyItem(activity, list);
                }
            }

            private void addEmptyItem(final Activity activity, LinearLayout parent) {
                // Writes the chosen description into the shared ITEMS row itself, so the text
                // depends on whether the game box is installed when the empty row is shown.
                int[] empty = ITEMS[3];
                empty[2] = ActivityUtils.isGameBoxInstalled() ? ResUtils
                        .stringId("m4399_ope_quit_empty_open_description") : ResUtils
                        .stringId("m4399_ope_game_box_empty_description");
                addItem(parent, empty, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog first, then opens the game box.
                        dismiss();
                        new ActionRouter().openGameBox(activity);
                    }
                });
            }

            private boolean giftIsEnable(final Activity activity, LinearLayout parent, final ConfigModel config) {
                final String giftAction = config.gamebox.giftAction;
                // Both giftAction and giftWap must be non-empty; giftWap becomes the page address
                // and giftAction the gift id.
                boolean isGift = TextHelper.isAllNotEmpty(giftAction, config.gamebox.giftWap);
                if (isGift) {
                    addItem(parent, ITEMS[2], new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Row clicks report a stats event and open a page, but they do not
                                // dismiss the dialog.
                                StatsReporter.report(32);
                                new ActionRouter().url(config.gamebox.giftWap).giftId(giftAction).open(activity);
                            }
                        });
                }
                return isGift;
            }

            private boolean raiderIsEnable(final Activity activity, LinearLayout parent, final ConfigModel config) {
                // Needs both gameRaiders and raiderWap, although only raiderWap is used when
                // opening.
                boolean isRaider = TextHelper.isAllNotEmpty(config.gamebox.gameRaiders, config.gamebox.raiderWap);
                if (isRaider) {
                    addItem(parent, ITEMS[1], new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatsReporter.report(31);
                            new ActionRouter().url(config.gamebox.raiderWap).strategy().open(activity);
                        }
                    });
                }
                return isRaider;
            }

            private boolean forumIsEnable(final Activity activity, LinearLayout parent, final ConfigModel config) {
                // Needs both circleAction and circleWap; only circleWap is passed when opening the
                // forum.
                boolean isCircle = TextHelper.isAllNotEmpty(config.gamebox.circleAction, config.gamebox.circleWap);
                if (isCircle) {
                    addItem(parent, ITEMS[0], new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatsReporter.report(30);
                            new ActionRouter().forum().url(config.gamebox.circleWap).open(activity);
                        }
                    });
                }
                return isCircle;
            }
        }.show();
    }
}
