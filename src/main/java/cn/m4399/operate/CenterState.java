package cn.m4399.operate;

/**
 * Whether the user center dialog has been closed.
 */
public class CenterState {
    /**
     * Starts false, and only setClosed changes it.
     */
    private boolean closed;

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
