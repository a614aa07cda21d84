package cn.m4399.operate;

import android.app.Activity;

/**
 * The floating ball's settings (PanelBuilder, handed to FloatingController), the bubble panels it
 * shows beside the ball (PanelConfig, built with ConfigBuilder) and their callbacks.
 */
class FloatPanel {

    /**
     * Told of a tap on the ball: true while the ball is touch-locked, false otherwise.
     */
    interface BoolCallback {
        void onChanged(boolean b);
    }

    /**
     * Told when the user confirms a panel, i.e. taps its text.
     */
    interface VoidCallback {
        void onConfirm();
    }

    /**
     * What a bubble panel shows. buttons, radius, maxWidth and maxHeight are the wrapped lines and
     * measures PopBubbleView lays out.
     */
    static class PanelConfig {
        String title;
        String message;
        boolean cancelable;
        boolean touchOutside;

        /**
         * Starts as an empty array, not null.
         */
        String[] lines = new String[0];
        int lineHeight;
        int linesHeight;
        int titleHeight;
    }

    static class ConfigBuilder {
        private final PanelConfig config = new PanelConfig();

        ConfigBuilder setTitle(String title) {
            config.title = title;
            return this;
        }

        ConfigBuilder setMessage(String message) {
            config.message = message;
            return this;
        }

        /**
         * A cancelable panel has a close button.
         */
        ConfigBuilder setCancelable(boolean cancelable) {
            config.cancelable = cancelable;
            return this;
        }

        /**
         * A panel closed by a touch anywhere outside it.
         */
        ConfigBuilder setTouchOutside(boolean touchOutside) {
            config.touchOutside = touchOutside;
            return this;
        }

        PanelConfig build() {
            return config;
        }
    }

    /**
     * The ball: its activity, size in dp (0 for the default), starting edge (the ordinal of
     * OperateConfig.PopWinPosition: 0 left, 1 right, 2 top, 3 bottom) and the Gravity of its
     * place along that edge.
     */
    static class PanelBuilder {
        final Activity activity;
        int width;
        int height;
        int edge;
        int gravity;

        /**
         * Only newPanelBuilder makes a builder, so every builder carries the activity it was made
         * for.
         */
        private PanelBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The ball is square: FloatingController takes the larger of width and height in dp, and 0
         * or less means 48dp.
         */
        PanelBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Any value other than 1, 2 or 3 places the ball on the left edge.
         */
        PanelBuilder setEdge(int edge) {
            this.edge = edge;
            return this;
        }

        /**
         * Gravity across the starting edge is overridden by that edge. Gravity along it picks the
         * place.
         */
        PanelBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }
    }

    static PanelBuilder newPanelBuilder(Activity activity) {
        return new PanelBuilder(activity);
    }
}
