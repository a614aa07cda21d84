/*
 * Runs UpgradeDownloadTask's background step directly against the StubServer. A release is
 * published with publish(), which posts a form to the server's publish endpoint. The task is then
 * asked for the file with an expected md5. The outcome is read from the Response2 code: 2 for an
 * md5 mismatch, 0 for a good download, -1 for a file already in place. The @After step publishes
 * an empty release at version 0, so other tests' inits see no newer version.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.NetworkConfig;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDownloadTaskTest {

    /**
     * The address the download task fetches the published APK from. Each test republishes first,
     * so it serves whatever was published last.
     */
    private static final String APK_URL = "https://upgrade-api.example/stub/upgrade/file?kind=apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        // The server is started once for the class, before any test posts to it.
        StubServer.start();
    }

    /**
     * Publishes the file as the stand-in server's new release, as a test's own call.
     */
    static void publish(File apk, int versionCode, String old) throws Exception {
        // The request is a plain HttpURLConnection rather than the library's own network layer, so
        // publishing does not depend on NetworkConfig having been set up.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://upgrade-api.example/stub/upgrade/publish").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The apk path and the optional old path are URL-encoded, because temp-folder paths can
        // hold characters that would break the form body. The old parameter is left out entirely
        // when it is null.
        String body = "versioncode=" + versionCode + "&version=2.0&apk=" + URLEncoder.encode(apk.getPath(), "UTF-8")
                + (old == null ? "" : "&old=" + URLEncoder.encode(old, "UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Fails the calling test at once if the server refuses the release, rather than letting a
        // later check meet stale data.
        assertEquals(200, c.getResponseCode());
    }

    @After
    public void withdraw() throws Exception {
        // Nothing newer stays published, so later inits go on without the upgrade dialog
        publish(tmp.newFile("none.apk"), 0, null);
    }

    @Test
    public void downloadKeepsOnlyAFileWithTheExpectedMd5() throws Exception {
        // Sets up the network layer with the Robolectric application before the task makes its
        // first request.
        NetworkConfig.init(RuntimeEnvironment.getApplication());
        // 300 KiB, 307200 bytes, of random data. The fixed seed 7 makes the bytes, and so their
        // md5, the same on every run.
        byte[] bytes = new byte[300 * 1024];
        new Random(7).nextBytes(bytes);
        File apk = tmp.newFile("release.apk");
        Files.write(apk.toPath(), bytes);
        publish(apk, 2, null);
        // The md5 of the published file is the one a good download must match.
        String md5 = Md5Util.fileMd5(apk);
        String target = new File(tmp.getRoot(), "dl/game.apk").getPath();
        // The file is created before the first download, so that download does not start from a
        // missing path.
        FileUtils.createFile(target);

        // A file whose md5 differs is rejected and removed
        Response2<Void> wrong = new UpgradeDownloadTask(new DownloadCallback<Void>())
                .doInBackground(APK_URL, target, "0123456789abcdef0123456789abcdef");
        // The expected md5 here is not the file's md5, so the task reports failure with code 2. It
        // also deletes what it wrote, which the next assertion checks.
        assertFalse(wrong.isSuccess());
        assertEquals(2, wrong.getCode());
        assertFalse(new File(target).exists());

        Response2<Void> right = new UpgradeDownloadTask(new DownloadCallback<Void>())
                .doInBackground(APK_URL, target, md5);
        // With the right md5 the task returns 0, and the target holds exactly the published bytes.
        assertEquals(0, right.getCode());
        assertArrayEquals(bytes, Files.readAllBytes(new File(target).toPath()));

        // The file is there with its md5: nothing to download again
        Response2<Void> again = new UpgradeDownloadTask(new DownloadCallback<Void>())
                .doInBackground("https://upgrade-api.example/stub/upgrade/none", target, md5);
        // The URL given does not point at the release file. A success with code -1 therefore comes
        // from the file already at the target matching md5, with nothing fetched.
        assertEquals(-1, again.getCode());
        assertTrue(again.isSuccess());
    }
}
