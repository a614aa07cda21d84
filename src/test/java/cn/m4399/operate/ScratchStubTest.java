package cn.m4399.operate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class ScratchStubTest {
    static String get(String u, String post) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(u).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toString("UTF-8");
    }
    static boolean check(String rawBody, String sign, String key) {
        int begin = rawBody.startsWith("{\"sign") ? 0 : rawBody.indexOf(",\"sign");
        int end = rawBody.indexOf(sign + "\"") + (sign + "\"").length();
        String unsigned = rawBody.replace(rawBody.substring(begin, end), "");
        return sign.equals(Md5Util.md5(unsigned + key));
    }
    @Test
    public void scratch() throws Exception {
        cn.m4399.operate.stub.StubServer.start();
        java.lang.reflect.Field f = Class.forName("cn.m4399.operate.stub.AntiHandler").getDeclaredField("LOGINS");
        f.setAccessible(true);
        ((java.util.Map<String, String>) f.get(null)).put("s1", "77");
        String hb = "https://api.operate.example/online/heartbeat?token=&gid=g&uid=77&duration=1&version=2&rich_text_tip=1";
        String r = get(hb, null);
        System.out.println("SCRATCH " + r.substring(0, Math.min(300, r.length())));
        String sign = new org.json.JSONObject(r).optString("sign");
        System.out.println("SCRATCH signok=" + check(r, sign, "stub-fcm-sign-key"));
        String body = "device=d&state=s1&real_name=" + URLEncoder.encode(RequestSigner.sign("REAL_NAME_KEY", "\u5f20\u4e09"), "UTF-8")
                + "&id_serial=" + URLEncoder.encode(RequestSigner.sign("ID_SERIAL_KEY", "110105201503010010"), "UTF-8");
        System.out.println("SCRATCH " + get("https://api.example/openapiv2/oauth-realname.html", body));
        r = get(hb.replace("token=", "token=x"), null);
        System.out.println("SCRATCH " + r.substring(0, Math.min(400, r.length())));
        System.out.println("SCRATCH " + get("https://api.example/openapiv2/label-index.html", "state=s1&key=sdk_smrz_window_ok"));
        System.out.println("SCRATCH " + get("https://m.sdk-api.example/openapiv2/gbcoupon-getNew.html", "state=s1&type=1&last_time="));
    }
}
