package cn.m4399.operate;

import android.content.pm.ActivityInfo;
import android.view.Gravity;

/**
 * What the game tells the SDK at init. Set the values with the chained setters, e.g.
 * {@code new OperateConfig().setGameKey("key").setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)}.
 */
public class OperateConfig {
    /**
     * The floating button's starting edge.
     */
    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM
    }

    private String gameKey = "";
    private boolean debugEnabled;
    /**
     * Landscape unless set.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private boolean compatNotch;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
    /**
     * START | TOP puts the panel at the top of the layout-direction start edge.
     */
    private int popLogoStyle = Gravity.START | Gravity.TOP;
    /**
     * Whether a recharge may pay more than the order's amount.
     */
    public boolean supportExcess;

    public String getGameKey() {
        return gameKey;
    }

    public OperateConfig setGameKey(String gameKey) {
        // A null is kept as given, so getGameKey can return null despite the "" default.
        this.gameKey = gameKey;
        return this;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public OperateConfig setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    /**
     * @return the game's screen orientation, an ActivityInfo.SCREEN_ORIENTATION_* value
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Any int is accepted; it is not checked to be a SCREEN_ORIENTATION value.
     */
    public OperateConfig setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public boolean isPortrait() {
        // Only these two count; REVERSE_PORTRAIT, USER_PORTRAIT and UNSPECIFIED are all treated as
        // not portrait.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * @return whether SDK windows keep clear of a display cutout
     */
    public boolean compatNotch() {
        return compatNotch;
    }

    public OperateConfig setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
        return this;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public OperateConfig setPopWinPosition(PopWinPosition popWinPosition) {
        this.popWinPosition = popWinPosition;
        return this;
    }

    /**
     * @return the Gravity the floating button's panel opens with
     */
    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    public OperateConfig setPopLogoStyle(int popLogoStyle) {
        this.popLogoStyle = popLogoStyle;
        return this;
    }

    public OperateConfig setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }
}
