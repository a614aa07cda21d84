package cn.m4399.operate;

/**
 * Outcome of one static data upload.
 */
final class UploadResult {
    /**
     * Both fields keep their Java defaults, false and null, until set.
     */
    boolean success;
    String message;
}
