package cn.m4399.operate;

import android.content.Context;

/**
 * This class encapsulate the parameter configuration required by the SDK.
 */
public final class ClientOptions {
    /**
     * Kept exactly as the caller passes it.
     */
    private Context context;

    /**
     * False until setEnabled is called. Setters return this so calls can be chained.
     */
    private boolean enabled;

    /**
     * Set whether enabled.
     *
     * @param enabled true or false, default false.
     */
    public ClientOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Set context which used by SDK.
     *
     * @param context Android context.
     */
    public ClientOptions setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return this.context;
    }
}
