package cn.m4399.operate;

/**
 * The functional interface for providing values.
 */
public interface ValueProvider {
    /**
     * Returns an untyped value; callers cast it to the type they expect.
     */
    Object get();
}
