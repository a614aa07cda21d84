/*
 * Runs every route under one lock on the class, which guards the static answer maps and sets. Each
 * captcha answer is stored under a random UUID and removed on its first check, pass or fail.
 * accept takes a passed token or SMS code out of its set, so it is true only once for each. The
 * jigsaw answer is decrypted with AES/CBC, using the MD5 of the key string as the key. Click taps
 * are scaled from the sent w and h into the 544 x 306 image before they are compared. smsSend uses
 * up the image captcha's answer even when the code is wrong, and it stores a six-digit code under
 * the phone number. smsCheck then moves that code into the passed set.
 */
package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in server for the login verifications: the jigsaw and click captchas, the image captcha
 * before an SMS, the SMS code and its check. A passed verification leaves a one-use token or
 * code that a login retry hands back in its "captcha" parameter (see accept). The SMS goes to an
 * in-memory inbox that /stub/sms-inbox?phone=... reads, since no phone receives it here.
 */
final class VerifyHandler implements StubHandler {
    static final String JIGSAW_GET_URL = "https://m.gameapi.example/captcha/jigsaw-get.html";
    static final String CLICK_GET_URL = "https://m.gameapi.example/captcha/click-get.html";

    private static final String JIGSAW_GET = "/captcha/jigsaw-get.html";
    private static final String JIGSAW_CHECK = "/captcha/jigsaw-check.html";
    private static final String CLICK_GET = "/captcha/click-get.html";
    private static final String CLICK_CHECK = "/captcha/click-check.html";
    private static final String IMAGE_CAPTCHA = "/openapiv2/oauth-captcha.html";
    private static final String SMS_SEND = "/openapiv2/oauth-smPhoneSms.html";
    private static final String SMS_CHECK = "/openapiv2/oauth-doPhoneValidate.html";
    private static final String SMS_INBOX = "/stub/sms-inbox";

    // The client's own key literal and IV for the jigsaw answer.
    private static final String JIGSAW_KEY = "CAPTCHA_AES_KEY_PLACEHOLDER";
    private static final String JIGSAW_IV = "79c83220d9974edf";

    private static final int BG_W = 280;
    private static final int BG_H = 160;
    private static final int PIECE = 40;
    private static final int CLICK_W = 544;
    private static final int CLICK_H = 306;
    private static final int CLICK_SIZE = 60;
    private static final String[] COLOR_NAMES = {"red", "green", "blue"};
    private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private static final SecureRandom RANDOM = new SecureRandom();

    // captchaId -> answer: the gap's x, the click targets' centres in order, the image's digits.
    private static final Map<String, Integer> jigsawAnswers = new HashMap<>();
    private static final Map<String, List<int[]>> clickAnswers = new HashMap<>();
    private static final Map<String, String> imageAnswers = new HashMap<>();
    private static final Map<String, String> inbox = new HashMap<>();
    private static final Set<String> tokens = new HashSet<>();
    private static final Set<String> smsPassed = new HashSet<>();

    /**
     * True once for the "captcha" value of a retry holding a passed token or SMS code.
     */
    static synchronized boolean accept(String captcha) {
        if (captcha == null || captcha.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(captcha);
            return tokens.remove(json.optString("v_token"))
                    || smsPassed.remove(json.optString("sms_code"));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public String[] paths() {
        return new String[]{JIGSAW_GET, JIGSAW_CHECK, CLICK_GET, CLICK_CHECK, IMAGE_CAPTCHA,
                SMS_SEND, SMS_CHECK, SMS_INBOX};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        synchronized (VerifyHandler.class) {
            try {
                switch (ex.path()) {
                    case JIGSAW_GET:
                        jigsawGet(ex);
                        break;
                    case JIGSAW_CHECK:
                        jigsawCheck(ex);
                        break;
                    case CLICK_GET:
                        clickGet(ex);
                        break;
                    case CLICK_CHECK:
                        clickCheck(ex);
                        break;
                    case IMAGE_CAPTCHA:
                        imageCaptcha(ex);
                        break;
                    case SMS_SEND:
                        smsSend(ex);
                        break;
                    case SMS_CHECK:
                        smsCheck(ex);
                        break;
                    default:
                        String code = inbox.get(ex.param("phone"));
                        ex.reply(code == null ? 404 : 200, "inbox",
                                code == null ? null : new JSONObject().put("code", code));
                        break;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    private static void jigsawGet(StubExchange ex) throws IOException, JSONException {
        int x = PIECE + RANDOM.nextInt(BG_W - 2 * PIECE);
        int y = RANDOM.nextInt(BG_H - PIECE);
        BufferedImage bg = new BufferedImage(BG_W, BG_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bg.createGraphics();
        g.setColor(new Color(0x6699CC));
        g.fillRect(0, 0, BG_W, BG_H);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(x, y, PIECE, PIECE);
        g.dispose();
        BufferedImage piece = new BufferedImage(PIECE, PIECE, BufferedImage.TYPE_INT_RGB);
        g = piece.createGraphics();
        g.setColor(new Color(0x6699CC));
        g.fillRect(0, 0, PIECE, PIECE);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, PIECE - 1, PIECE - 1);
        g.dispose();

        String id = UUID.randomUUID().toString();
        jigsawAnswers.put(id, x);
        ex.reply(100, "ok", new JSONObject()
                .put("captchaId", id)
                .put("bg", png(bg))
                .put("piece", png(piece))
                .put("y", y));
    }

    /**
     * The answer comes AES/CBC encrypted; within 6 pixels of the gap passes. A captcha is
     * answered once.
     */
    private static void jigsawCheck(StubExchange ex) throws IOException, JSONException {
        Integer x = jigsawAnswers.remove(ex.param("captchaId"));
        int given;
        try {
            given = new JSONObject(decrypt(ex.param("v"))).getInt("x");
        } catch (Exception e) {
            given = Integer.MIN_VALUE;
        }
        if (x != null && Math.abs(given - x) <= 6) {
            passed(ex);
        } else {
            ex.reply(10203, "verification failed", null);
        }
    }

    private static String decrypt(String v) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(JIGSAW_KEY.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(JIGSAW_IV.getBytes("UTF-8")));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(v)), "UTF-8");
    }

    /**
     * Three coloured squares; the text names them in the order to tap.
     */
    private static void clickGet(StubExchange ex) throws IOException, JSONException {
        BufferedImage img = new BufferedImage(CLICK_W, CLICK_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, CLICK_W, CLICK_H);
        List<Integer> order = new ArrayList<>();
        List<int[]> centres = new ArrayList<>();
        int slot = CLICK_W / COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            int left = i * slot + RANDOM.nextInt(slot - CLICK_SIZE);
            int top = RANDOM.nextInt(CLICK_H - CLICK_SIZE);
            g.setColor(COLORS[i]);
            g.fillRect(left, top, CLICK_SIZE, CLICK_SIZE);
            centres.add(new int[]{left + CLICK_SIZE / 2, top + CLICK_SIZE / 2});
            order.add(i);
        }
        g.dispose();
        Collections.shuffle(order, RANDOM);
        List<int[]> answer = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int i : order) {
            answer.add(centres.get(i));
            text.append(text.length() == 0 ? "" : ", ").append(COLOR_NAMES[i]);
        }
        String id = UUID.randomUUID().toString();
        clickAnswers.put(id, answer);
        ex.reply(100, "ok", new JSONObject()
                .put("captchaId", id)
                .put("img", png(img))
                .put("text", text.toString()));
    }

    /**
     * Every target tapped, in order, within its square (the taps are in the 544 x 306 space).
     */
    private static void clickCheck(StubExchange ex) throws IOException, JSONException {
        List<int[]> answer = clickAnswers.remove(ex.param("captchaId"));
        boolean ok = false;
        try {
            JSONObject v = new JSONObject(ex.param("v"));
            double sx = (double) CLICK_W / v.getInt("w");
            double sy = (double) CLICK_H / v.getInt("h");
            JSONArray taps = v.getJSONArray("c");
            ok = answer != null && taps.length() == answer.size();
            for (int i = 0; ok && i < taps.length(); i++) {
                JSONObject tap = taps.getJSONObject(i);
                ok = Math.abs(tap.getInt("x") * sx - answer.get(i)[0]) <= CLICK_SIZE / 2
                        && Math.abs(tap.getInt("y") * sy - answer.get(i)[1]) <= CLICK_SIZE / 2;
            }
        } catch (JSONException e) {
            ok = false;
        }
        if (ok) {
            passed(ex);
        } else {
            ex.reply(10203, "verification failed", null);
        }
    }

    private static void passed(StubExchange ex) throws IOException, JSONException {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        ex.reply(100, "ok", new JSONObject().put("token", token));
    }

    /**
     * Four digits drawn as blocks, the check before an SMS is sent.
     */
    private static void imageCaptcha(StubExchange ex) throws IOException, JSONException {
        String digits = String.format("%04d", RANDOM.nextInt(10000));
        String id = UUID.randomUUID().toString();
        imageAnswers.put(id, digits);
        ex.reply(200, "ok", new JSONObject()
                .put("captcha_id", id)
                .put("image", png(drawDigits(digits))));
    }

    private static void smsSend(StubExchange ex) throws IOException {
        String expected = imageAnswers.remove(ex.param("captcha_id"));
        String phone = ex.param("phone");
        if (expected == null || !expected.equals(ex.param("captcha_code").trim())) {
            ex.reply(10210, "wrong picture code", null);
        } else if (phone.isEmpty()) {
            ex.reply(10211, "invalid phone number", null);
        } else {
            inbox.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            ex.reply(200, "sent", null);
        }
    }

    private static void smsCheck(StubExchange ex) throws IOException {
        String code = inbox.get(ex.param("phone"));
        if (code != null && code.equals(ex.param("sms_code"))) {
            inbox.remove(ex.param("phone"));
            smsPassed.add(code);
            ex.reply(200, "ok", null);
        } else {
            ex.reply(10212, "wrong SMS code", null);
        }
    }

    private static String png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // 3 x 5 cell glyphs of the digits, one row per string.
    private static final String[] GLYPHS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    private static BufferedImage drawDigits(String digits) {
        int cell = 6;
        BufferedImage img = new BufferedImage(digits.length() * 4 * cell + cell, 7 * cell,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int d = 0; d < digits.length(); d++) {
            String glyph = GLYPHS[digits.charAt(d) - '0'];
            for (int i = 0; i < glyph.length(); i++) {
                if (glyph.charAt(i) == '1') {
                    g.fillRect(cell + d * 4 * cell + (i % 3) * cell, cell + (i / 3) * cell, cell, cell);
                }
            }
        }
        g.dispose();
        return img;
    }
}
