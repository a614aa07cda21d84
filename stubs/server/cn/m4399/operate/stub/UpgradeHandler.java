/*
 * Keeps a single published release in a static field, read and replaced only through the
 * synchronized current and setCurrent, so the publish, check and file routes see one shared
 * release and each publish overwrites the last. Publish takes the APK's MD5. When old is given, it
 * runs xdelta3 into a temp file that is deleted on exit, and it replies 500 without publishing if
 * xdelta3 exits non-zero. Check sends an empty versioncode as 0, and the file route replies 404
 * until something is published.
 */
package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Stand-in server for the upgrade service, for tests and the example only.
 * <ul>
 * <li>/stub/upgrade/publish: a test's own call; names the new APK on disk (apk), its version
 * (versioncode, version) and, optionally, the APK a game has installed (old), from which a patch
 * is made with Debian's xdelta3 (-e); game_box_only=1 has the game box do the upgrade. Later checks
 * answer against this release.</li>
 * <li>/openapiv2/check-upgrade.html: 10501 when nothing newer than the versioncode sent is
 * published, else 200 with the release; the patch fields come only when the md5File sent is the
 * MD5 of the old APK the patch was made against.</li>
 * <li>/stub/upgrade/file: the bytes of the release's APK (kind=apk) or patch (kind=patch).</li>
 * </ul>
 */
final class UpgradeHandler implements StubHandler {

    private static final String FILE_URL = "https://upgrade-api.example/stub/upgrade/file?kind=";

    private static Release release;

    private static final class Release {
        int versionCode;
        String versionName;
        String packag;
        String compel;
        int gameBoxOnly;
        String applog;
        long dateline;
        File apk;
        String apkMd5;
        File patch;
        String patchMd5;
        String sourceMd5;
    }

    @Override
    public String[] paths() {
        return new String[]{"/openapiv2/check-upgrade.html", "/stub/upgrade/publish", "/stub/upgrade/file"};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        if ("/stub/upgrade/publish".equals(ex.path())) {
            publish(ex);
        } else if ("/stub/upgrade/file".equals(ex.path())) {
            Release r = current();
            File file = r == null ? null : "patch".equals(ex.param("kind")) ? r.patch : r.apk;
            if (file == null) {
                ex.replyStatus(404, "nothing published");
            } else {
                ex.send(200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
            }
        } else {
            check(ex);
        }
    }

    private static synchronized Release current() {
        return release;
    }

    private static synchronized void setCurrent(Release r) {
        release = r;
    }

    private void publish(StubExchange ex) throws IOException {
        File apk = new File(ex.param("apk"));
        if (!apk.isFile()) {
            ex.replyStatus(400, "no apk at " + apk);
            return;
        }
        Release r = new Release();
        r.apk = apk;
        r.apkMd5 = md5(apk);
        r.versionCode = Integer.parseInt(ex.param("versioncode"));
        r.versionName = ex.param("version");
        r.packag = ex.param("packag").isEmpty() ? apk.getName().replace(".apk", "") : ex.param("packag");
        r.compel = ex.param("is_compel").isEmpty() ? "0" : ex.param("is_compel");
        r.applog = ex.param("applog");
        r.gameBoxOnly = "1".equals(ex.param("game_box_only")) ? 1 : 0;
        r.dateline = System.currentTimeMillis() / 1000;

        String old = ex.param("old");
        if (!old.isEmpty()) {
            File patch = File.createTempFile("stub-upgrade", ".patch");
            patch.deleteOnExit();
            Process p = new ProcessBuilder("xdelta3", "-e", "-f", "-s", old, apk.getPath(), patch.getPath())
                    .inheritIO().start();
            try {
                if (p.waitFor() != 0) {
                    ex.replyStatus(500, "xdelta3 -e failed");
                    return;
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            r.patch = patch;
            r.patchMd5 = md5(patch);
            r.sourceMd5 = md5(new File(old));
        }
        setCurrent(r);

        JSONObject result = new JSONObject();
        try {
            result.put("versioncode", r.versionCode);
            result.put("md5_file", r.apkMd5);
            result.put("patchMd5", r.patchMd5 == null ? "" : r.patchMd5);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.reply(200, "published", result);
    }

    private void check(StubExchange ex) throws IOException {
        Release r = current();
        String sent = ex.param("versioncode");
        int versionCode = sent.isEmpty() ? 0 : Integer.parseInt(sent);
        if (r == null || versionCode >= r.versionCode) {
            ex.reply(10501, "already the latest version", null);
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("id", String.valueOf(r.versionCode));
            result.put("version", r.versionName);
            result.put("versioncode", r.versionCode);
            result.put("dateline", r.dateline);
            result.put("is_compel", r.compel);
            result.put("applog", r.applog);
            result.put("packag", r.packag);
            result.put("md5_file", r.apkMd5);
            result.put("size", size(r.apk.length()));
            result.put("size_byte", r.apk.length());
            result.put("downurl", FILE_URL + "apk");
            if (r.patch != null && r.sourceMd5.equalsIgnoreCase(ex.param("md5File"))) {
                result.put("patch", FILE_URL + "patch");
                result.put("patchSize", size(r.patch.length()));
                result.put("patchSizeByte", r.patch.length());
                result.put("patchMd5", r.patchMd5);
            }
            JSONObject config = new JSONObject();
            config.put("alt_url", "");
            config.put("game_box_only", r.gameBoxOnly);
            config.put("game_box_show", 0);
            result.put("config", config);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.reply(200, "new version " + r.versionName, result);
    }

    private static String size(long bytes) {
        return String.format(Locale.US, "%.1fM", bytes / 1048576f);
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
