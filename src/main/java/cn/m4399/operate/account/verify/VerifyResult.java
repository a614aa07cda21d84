package cn.m4399.operate.account.verify;

import cn.m4399.operate.ChainMap;

import org.json.JSONObject;

/**
 * String parameters collected from a successful verification.
 */
public class VerifyResult extends ChainMap<String, String> {

    /**
     * Chain-supported.
     *
     * @param key   Param name, {@link String}.
     * @param value Param value, {@link String}.
     */
    @Override
    public VerifyResult add(String key, String value) {
        super.add(key, value);
        // Returning VerifyResult rather than the parent type keeps chained add calls on this
        // class.
        return this;
    }

    /**
     * The verification as the JSON object the retried login sends in its "captcha" parameter.
     */
    public String getCaptcha() {
        return new JSONObject(this).toString();
    }
}
