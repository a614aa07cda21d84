package cn.m4399.operate;

/**
 * Whether a new coupon came since the user center last asked; the user center page reads it once
 * and clears it.
 */
public class CouponState {
    /**
     * False until set. Nothing in this class clears it; readers call setNew(false).
     */
    private boolean fresh;

    public boolean isNew() {
        return fresh;
    }

    public void setNew(boolean fresh) {
        this.fresh = fresh;
    }
}
