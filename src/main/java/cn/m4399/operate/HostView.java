/*
 * Declares what a host view must offer: setters for color, size, position, visibility and
 * interaction flags, show, hide and recycle, getters for pixel geometry, ball and screen size,
 * runnable scheduling, and callbacks for taps and position changes.
 */
package cn.m4399.operate;

import android.content.Context;

interface HostView {

	void setBgColor(int color);

	void setSize(int pxWidth, int pxHeight);

	void setPosition(int x, int y);

	void setVisible(boolean visible);

	void setEnabledState(boolean enabled);

	void setCancelable(boolean cancelable);

	void setClickEnabled(boolean clickable);

	void show();

	void hide();

	void recycle();

	Context getContext();

	int getState();

	int getTopPx();

	int getLeftPx();

	int getWidthPx();

	int getHeightPx();

	/**
	 * These three share the signatures of the Runnable methods on android.view.View.
	 */
	boolean post(Runnable r);

	boolean postDelayed(Runnable r, long delayMillis);

	boolean removeCallbacks(Runnable r);

	int getBallX();

	int getBallY();

	int getBallSize();

	int getScreenWidth();

	int getScreenHeight();

	void setIconAlpha(int alpha);

	void setExpanded(boolean expanded);

	void onTapped(boolean expanded);

	void onPositionChanged(int x, int y);

}
