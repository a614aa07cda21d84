package cn.m4399.operate;

/**
 * Where the one-key login's own server is, and how its requests are signed.
 */
class SdkEnv {
    private static final String BASE_URL = "https://m.sdk-api.example";

    static String getBaseUrl() {
        return BASE_URL;
    }

    static String getPackageName() {
        return SignUtils.getPackageName();
    }

    /**
     * The client id is signed first and the package name second; see SignUtils.
     */
    static String sign(String clientId, String packageName) {
        return SignUtils.sign(clientId, packageName);
    }
}
