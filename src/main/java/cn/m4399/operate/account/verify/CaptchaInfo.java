package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * A slider jigsaw captcha: the background with a gap, the piece that fills it, and the row the
 * piece sits on. Images come Base64 encoded; y is in background pixels.
 */
class CaptchaInfo implements ResponseParser {
    String captchaId;
    Bitmap background;
    Bitmap piece;
    int y;

    @Override
    public boolean isSuccess(int httpCode, JSONObject body) {
        // Success is code 100 in the body; the HTTP code is not checked.
        return body != null && body.optInt("code") == 100;
    }

    @Override
    public void parseBody(JSONObject body) {
        captchaId = body.optString("captchaId");
        background = decode(body.optString("bg"));
        piece = decode(body.optString("piece"));
        y = body.optInt("y");
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null for bytes it cannot read, so background or piece may be
        // null; Base64.decode throws on invalid input.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
