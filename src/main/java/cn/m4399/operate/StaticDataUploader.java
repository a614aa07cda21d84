package cn.m4399.operate;

/**
 * Uploads static data through its rpc; the outcome of the last run is kept in result.
 */
final class StaticDataUploader {
    /**
     * This field is static, so it is shared by every uploader, and each run overwrites it.
     */
    static UploadResult result;
    final Rpc rpc;

    StaticDataUploader(Rpc rpc) {
        this.rpc = rpc;
    }

    interface Rpc {
        UploadResult upload() throws Exception;
    }
}
