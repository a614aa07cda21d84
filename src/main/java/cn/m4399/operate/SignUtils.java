package cn.m4399.operate;

/**
 * Signs the one-key login requests: the MD5 of the values joined in the order given, so the
 * server can check them in the same order.
 */
public class SignUtils {

    public static String getPackageName() {
        return AppContext.getContext().getPackageName();
    }

    /**
     * A null value counts as "". Values are joined with no separator, so ("ab", "c") and ("a",
     * "bc") give the same signature.
     */
    public static String sign(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value == null ? "" : value);
        }
        return Md5Util.md5(sb.toString());
    }
}
