package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in server for the one-key login config: for a signed request (the MD5 of client id and
 * package name) it answers the carriers' app ids, secrets and the token exchange URL, DES/CBC
 * encrypted with this stand-in's own key for the client id. The key the client decrypts with is
 * blank in its code, so the client can't read this config and reports it incomplete.
 */
final class OneKeyConfigHandler implements StubHandler {
    private static final String CONFIG = "/user/sdk/android/v1.0/oneKey-config.html";
    private static final String EXCHANGE_URL = "https://m.sdk-api.example" + AccountHandler.ONE_KEY_LOGIN;

    @Override
    public String[] paths() {
        return new String[]{CONFIG};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        String clientId = ex.param("clientId");
        if (clientId.isEmpty()) {
            ex.reply(10400, "clientId required", null);
            return;
        }
        if (!AccountHandler.md5(clientId + ex.param("packageName")).equals(ex.param("sign"))) {
            ex.reply(10403, "bad sign", null);
            return;
        }
        try {
            JSONObject app = new JSONObject()
                    .put("tianyi", new JSONObject().put("appId", "ct" + clientId)
                            .put("secret", AccountHandler.md5("ct" + clientId)))
                    .put("unicom", new JSONObject().put("appId", "cu" + clientId)
                            .put("secret", AccountHandler.md5("cu" + clientId)));
            JSONObject api = new JSONObject().put("tianyi", EXCHANGE_URL).put("unicom", EXCHANGE_URL);
            String config = new JSONObject().put("app", app).put("api", api).toString();
            ex.reply(100, "ok", new JSONObject().put("config", encrypt(config, clientId)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String encrypt(String text, String clientId) throws IOException {
        try {
            byte[] key = AccountHandler.md5("one-key" + clientId).substring(0, 8).getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
