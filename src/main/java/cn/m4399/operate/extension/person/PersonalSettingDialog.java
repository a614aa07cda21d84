/*
 * Personal settings page of the user center, built from a SettingInfo that the server returned.
 * The id-card, phone and protocol rows follow that info. fillItem sets their labels and status,
 * the hidden flags remove them, and a click acts on the item's action: url opens a web page, toast
 * shows a message, and disable does nothing. The change-password, logout and VIP rows use fixed
 * labels, and the VIP row appears only for a non-zero VIP level. After a phone or identity binding
 * succeeds, the settings are fetched again and only that row is rebound.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.extension.person.PersonalSettingHelper.SettingInfo;
import cn.m4399.operate.extension.person.PersonalSettingHelper.SettingItem;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * 个人设置
 */
public class PersonalSettingDialog extends BaseUserCenterDialog {
    /**
     * Not final: replaced by the refreshed info after a phone or id-card binding, so later rebinds
     * read the new items.
     */
    private SettingInfo settings;

    public PersonalSettingDialog(@NonNull Activity context, SettingInfo settings) {
        super(context, new DialogParams().setLayoutRes(
                ResUtils.layoutId("m4399_ope_uc_setting_dialog")));
        setOwnerActivity(context);
        this.settings = settings;
    }

    @Override protected void initViews() {
    }

    @Override protected void initData() {
        // super.initData wires the root layout's close-on-tap and padding before any row is bound.
        super.initData();
        NavigationBar navigationBar = new NavigationBar(findViewById(ResUtils.id("m4399_ope_id_ll_container")));
        navigationBar.setTitle(ResUtils.getString(ResUtils.stringId("m4399_ope_uc_title")))
                .setReturnListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dismiss();
                    }
                })
                .setActionListener(ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dismissPage();
                    }
                });

        // The three server-driven rows read settings, so the dialog needs a non-null SettingInfo;
        // showPersonalSetting passes one only from a successful fetch.
        bindVipItem();

        bindPhoneItem();
        bindChangePasswordItem();
        bindIdCardItem();

        // protocol
        bindProtocolItem();

        // logout
        bindLogoutItem();

        // version
        ((TextView) findViewById(ResUtils.id("m4399_ope_id_tv_version"))).setText(
                ResUtils.format(ResUtils.stringId("m4399_ope_vip_info_version"),
                        ActivityStack.getVersion()));
    }

    private void bindIdCardItem() {
        final ViewGroup vg = (ViewGroup) findViewById(ResUtils.id("m4399_ope_id_ll_id_card"));
        final SettingItem item = settings.idCard;

        fillItem(vg, item);

        // Rebinding after a refresh also updates visibility, so a row that the server now omits
        // disappears.
        vg.setVisibility(settings.idCardHidden ? View.GONE : View.VISIBLE);

        vg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each row reports its own statistics code on click: 25 for id card, 22 for phone,
                // 23 for password, 24 for logout, 40 for protocol and 26 for VIP.
                StatsReporter.report(25);

                if ("url".equals(item.action)) {
                    // Starts from the game's configured orientation and lets a marker in the
                    // address override it.
                    int direction = OperateCenter.getInstance().getConfig().getOrientation();
                    String url = item.url;
                    // The marker must follow an ampersand and is stripped before loading, so
                    // "…?a=1&bindIdCardFragmentOrientation=portrait" loads as "…?a=1" in portrait.
                    // Landscape is tested first, so it wins if both markers appear, and the
                    // portrait marker then stays in the address.
                    boolean hitLandscape = url.contains("&bindIdCardFragmentOrientation=landscape");
                    boolean hitPortrait = url.contains("&bindIdCardFragmentOrientation=portrait");
                    if (hitLandscape) {
                        url = url.replace("&bindIdCardFragmentOrientation=landscape", "");
                        direction = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else if (hitPortrait) {
                        url = url.replace("&bindIdCardFragmentOrientation=portrait", "");
                        direction = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }

                    // Always opened as a non-full-screen page.
                    BindIdCardFragment.launch(getOwnerActivity(), false, direction,
                            item.urlTitle, url, new Callback<Void>() {
                                @Override public void onResult(Response2<Void> response) {
                                    // The settings are refetched only after the fragment reports
                                    // success. A failed fetch shows a message and keeps the old
                                    // settings, because fetchSettings does not call back then.
                                    PersonalSettingHelper.fetchSettings(getOwnerActivity(),
                                            new Callback<SettingInfo>() {
                                                @Override
                                                public void onResult(Response2<SettingInfo> response) {
                                                    settings = response.getData();
                                                    // Only this row is rebound, and the new click
                                                    // listener replaces the old one.
                                                    bindIdCardItem();
                                                }
                                            });
                                }
                            });
                } else if ("toast".equals(item.action)) {
                    Toaster2.show(item.toast);
                }
            }
        });
    }

    private void bindPhoneItem() {
        final ViewGroup vg = (ViewGroup) findViewById(ResUtils.id("m4399_ope_id_ll_bind_phone"));
        final SettingItem item = settings.phone;

        fillItem(vg, item);

        vg.setVisibility(settings.phoneHidden ? View.GONE : View.VISIBLE);

        vg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatsReporter.report(22);

                if ("url".equals(item.action)) {
                    // The callback fires only when the page reports the success code, so a
                    // cancelled binding does not refetch.
                    BindPhoneDialog dialog = new BindPhoneDialog(getOwnerActivity(), item.url, new Callback<Void>() {
                        @Override public void onResult(Response2<Void> response) {
                            PersonalSettingHelper.fetchSettings(getOwnerActivity(), new Callback<SettingInfo>() {
                                @Override public void onResult(Response2<SettingInfo> response) {
                                    settings = response.getData();
                                    bindPhoneItem();
                                }
                            });
                        }
                    });
                    dialog.show();
                } else if ("toast".equals(item.action)) {
                    Toaster2.show(item.toast);
                }
            }
        });
    }

    private void bindChangePasswordItem() {
        // The label comes from a string resource rather than from the server, and this row is
        // never hidden or disabled here.
        bindTitledItem(ResUtils.id("m4399_ope_id_ll_center_pwd"), ResUtils.stringId("m4399_ope_uc_action_change_pwd"));

        fillItemClick(ResUtils.id("m4399_ope_id_ll_center_pwd"),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        StatsReporter.report(23);
                        ChangePasswordDialog.launch(getOwnerActivity());
                    }
                });
    }

    private void bindLogoutItem() {
        bindTitledItem(ResUtils.id("m4399_ope_id_ll_logout_account"), ResUtils.stringId("m4399_ope_uc_action_logout"));

        fillItemClick(ResUtils.id("m4399_ope_id_ll_logout_account"),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        StatsReporter.report(24);
                        // The negative button carries the confirm label and performs the logout;
                        // the positive button is labelled cancel and only closes the confirmation.
                        new ConfirmDialog(getOwnerActivity(), new DialogParams()
                                .setNegativeButton(ResUtils.stringId("m4399_ope_confirm"),
                                        new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog,
                                                                          int which) {
                                                dialog.dismiss();
                                                // Closes every open user-center page through the
                                                // close broadcast before logging out.
                                                dismissPage();
                                                AccountLauncher.logout(true);
                                            }
                                        })
                                .setTitleRes(
                                        ResUtils.stringId("m4399_ope_uc_logout_warning_msg"))
                                .setPositiveButton(
                                        ResUtils.stringId("m4399_action_cancel"),
                                        new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog,
                                                                          int which) {
                                                dialog.dismiss();
                                            }
                                        })).show();
                    }
                });
    }

    private void bindProtocolItem() {
        final ViewGroup vg = (ViewGroup) findViewById(ResUtils.id("m4399_ope_id_ll_protocol"));
        final SettingItem item = settings.protocol;

        fillItem(vg, item);

        vg.setVisibility(settings.protocolHidden ? View.GONE : View.VISIBLE);

        vg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                StatsReporter.report(40);

                if ("url".equals(item.action)) {
                    // Protocol pages open in a plain user-center web dialog; unlike the binding
                    // rows, nothing is refetched afterwards.
                    new UserCenterHtmlDialog(getOwnerActivity(), item.urlTitle, item.url).show();
                } else if ("toast".equals(item.action)) {
                    Toaster2.show(item.toast);
                }
            }
        });
    }

    private void bindVipItem() {
        // Only a vipLevel of exactly 0 hides the row; any other value shows it.
        final ViewGroup vg = bindTitledItem(ResUtils.id("m4399_ope_id_ll_vip_info"), ResUtils.stringId("m4399_ope_vip_info_title"));

        if (getUserInfo().vipLevel != 0) {
            vg.setVisibility(View.VISIBLE);
            vg.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    StatsReporter.report(26);
                    // runOnUiThread runs the Runnable at once when called on the UI thread, as a
                    // click listener is.
                    getOwnerActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            new VipInfoDialog(getOwnerActivity()).show();
                        }
                    });
                }
            });
        } else {
            vg.setVisibility(View.GONE);
        }
    }

    private ViewGroup bindTitledItem(int resId, int labelId) {
        final ViewGroup vg = (ViewGroup) findViewById(resId);
        TextView labelView = vg.findViewById(ResUtils.id("m4399_ope_id_user_center_setting"));
        // labelId is a string resource id, so setText resolves it from resources.
        labelView.setText(labelId);
        return vg;
    }

    private void fillItem(ViewGroup vg, SettingItem item) {
        TextView labelView = vg.findViewById(ResUtils.id("m4399_ope_id_user_center_setting"));
        // An item whose section was absent has null fields, and a key missing from a present
        // section arrives as an empty string.
        labelView.setText(item.label);
        TextView statusView = vg.findViewById(ResUtils.id("m4399_ope_id_user_setting_prompt"));
        // The status line is rendered as HTML and shown only when non-empty; it is never hidden
        // here.
        if (!TextUtils.isEmpty(item.statusLabel)) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(Html.fromHtml(item.statusLabel));
        }
        // Only the exact action "disable" greys out a row: the arrow is hidden and the row is
        // disabled, so its click listener does not fire.
        boolean disabled = "disable".equals(item.action);
        vg.findViewById(ResUtils.id("m4399_ope_id_user_arrow"))
                .setVisibility(disabled ? View.GONE : View.VISIBLE);
        vg.setEnabled(!disabled);
    }

    private void fillItemClick(int resId, View.OnClickListener listener) {
        findViewById(resId).setOnClickListener(listener);
    }

    private UserInfo getUserInfo() {
        // Reads the current user each time, so the VIP check sees the user as it is when the page
        // is built.
        return ActivityStack.getInstance().getUser();
    }
}
