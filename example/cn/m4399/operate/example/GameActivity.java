/*
 * Runs a demo game screen on top of the SDK: a vertical layout with one status line and one button
 * per public OperateCenter call. onCreate sets the config on the shared OperateCenter, calls init
 * with this Activity as its global listener, and then builds the buttons. Every answer the SDK
 * gives goes through record, from the global callbacks and from the per-call listeners alike.
 * record appends the answer to events and shows the newest one in the status line.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

/**
 * The host example: a game's Activity. It sets an OperateConfig, calls OperateCenter.init and
 * offers the library's public calls as buttons. What the library tells the game is kept in
 * events and shown in the first line.
 */
public class GameActivity extends Activity implements OperateCenter.OnInitGlobalListener {
    /**
     * Handed to OperateConfig.setGameKey before init, so requests that read the config's game key
     * get this value.
     */
    public static final String GAME_KEY = "example-game-key";

    /**
     * Public and append-only, so it holds every answer in arrival order. RunExample polls it until
     * it is non-empty to learn that init has answered.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Assigned in onCreate before init is called or any listener is made, so record never runs
     * before it is set.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        layout.addView(status);
        setContentView(layout);

        final OperateCenter center = OperateCenter.getInstance();
        // The config goes in before init, so whatever init starts can read it.
        // ActivationManager.gameKey, for example, sends "" while getConfig is still null.
        center.setConfig(new OperateConfig().setGameKey(GAME_KEY).setDebugEnabled(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        // The Activity is passed twice: once as the context and once as the OnInitGlobalListener.
        // So onInitFinished, onUserAccountLogout and onSwitchUserAccountFinished all arrive below.
        center.init(this, this);

        // Login and Switch account share this one listener, so both report in the same
        // onLoginFinished format.
        final OperateCenter.OnLoginFinishedListener login = new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean ok, int resultCode, User currentUser) {
                record("onLoginFinished(ok=" + ok + ", code=" + resultCode + ", user=" + currentUser + ")");
            }
        };
        addButton(layout, "Login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.login(GameActivity.this, login);
            }
        });
        addButton(layout, "Switch account", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.switchAccount(GameActivity.this, login);
            }
        });
        addButton(layout, "Logout", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.logout();
            }
        });
        addButton(layout, "Recharge 6", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id is "order-" plus the current milliseconds, so each click sends a
                // new id unless two clicks land in the same millisecond. The amount here is 6.
                center.recharge(GameActivity.this, 6, "order-" + System.currentTimeMillis(), "60 coins",
                        new OperateCenter.OnRechargeFinishedListener() {
                            @Override
                            public void onRechargeFinished(boolean ok, int errorCode, String errorMsg) {
                                record("onRechargeFinished(ok=" + ok + ", code=" + errorCode + ", " + errorMsg + ")");
                            }
                        });
            }
        });
        addButton(layout, "User center", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showGift(GameActivity.this);
            }
        });
        addButton(layout, "Quit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Activity is finished only when the listener reports isExitGame true;
                // otherwise the game stays open and the answer is only recorded.
                center.shouldQuitGame(GameActivity.this, new OperateCenter.OnQuitGameListener() {
                    @Override
                    public void onQuitGame(boolean isExitGame) {
                        record("onQuitGame(" + isExitGame + ")");
                        if (isExitGame) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Buttons go below the status line in the order addButton is called.
     */
    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /**
     * The status line shows only the latest event; events keeps the full history.
     */
    private void record(String event) {
        events.add(event);
        status.setText(event);
    }

    @Override
    public void onInitFinished(boolean ok, User currentUser) {
        record("onInitFinished(ok=" + ok + ", user=" + currentUser + ")");
    }

    @Override
    public void onUserAccountLogout(boolean isAutoLogout) {
        record("onUserAccountLogout(" + isAutoLogout + ")");
    }

    @Override
    public void onSwitchUserAccountFinished(boolean logout, User newUser) {
        record("onSwitchUserAccountFinished(logout=" + logout + ", user=" + newUser + ")");
    }
}
