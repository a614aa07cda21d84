/*
 * Drives the upgrade jobs end to end through OperateCenter and SingleGame. Each test inits the
 * library against the StubServer and publishes a release. It then checks, downloads and installs
 * it, while Progress records every callback. Results do not arrive before the calls return, so the
 * tests poll with waitUntil, which sleeps and advances the Robolectric main looper, until a code
 * is set or init is done. Static state is reset around each test: SdkInitializer.state goes back
 * to 0, FileProvider's root cache is emptied, and the release is withdrawn before and after, with
 * the upgrade config re-enabled at the end.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * The upgrade jobs through the public calls, after init, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

    /**
     * Gives each test its own folder for release files, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built fresh in setUp. Init, checks and the dialogs all use this activity, and the installer
     * intent is read from the application.
     */
    private Activity activity;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Puts the static init state back to 0, so this test's init starts over rather than
        // carrying on from the previous test's.
        SdkInitializer.state = 0;
        // FileProvider keeps the roots it found in a static; each test has other app directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection with setAccessible is needed to reach
        // it. The map is emptied in place; the field itself is not replaced.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Withdrawn before the activity is built, so a release left by an earlier test cannot
        // bring up the upgrade dialog during this test's init.
        withdraw();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        withdraw();
        // checkReportsNoUpgradeAndDisabledChecks turns upgrade checks off for this device on the
        // server. Turning them back on keeps later tests' checks from answering 199.
        setConfig("upgrade", "{\"disabled\":false}");
    }

    /** Nothing newer stays published, so inits go on without the upgrade dialog. */
    private void withdraw() throws Exception {
        // withdraw runs in both setUp and tearDown. createTempFile gives a new name each time,
        // where TemporaryFolder.newFile would throw on a name it already made.
        UpgradeDownloadTaskTest.publish(File.createTempFile("none", ".apk", tmp.getRoot()), 0, null);
    }

    /**
     * Records each callback in a field so a test can assert after polling. code is an Integer that
     * stays null until onFinished, and await and waitUntil rely on that null.
     */
    private static class Progress<T> extends UpgradeProgress<T> {
        final List<Long> steps = new ArrayList<>();
        boolean started;
        Integer code;
        String message;
        T result;

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onProgress(long... values) {
            // Keeps only the first value of each call. A download reports bytes so far, so the
            // last value equals the file length. An install reports its step: 4 while merging a
            // patch, 5 when handing over to the installer.
            steps.add(values[0]);
        }

        @Override
        public void onFinished(int code, String message, T result) {
            this.code = code;
            this.message = message;
            this.result = result;
        }
    }

    private static void idle() throws InterruptedException {
        // The 50 ms real sleep gives background work time to run. idleFor then advances the main
        // looper's clock by 100 ms and runs whatever was posted there.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Stops when done returns true or after 200 rounds, at least 10 s of real sleeping. It
        // does not fail on its own; callers assert after it returns.
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
        }
    }

    private static String device() {
        // Falls back to DeviceInfo when ActivityStack reports no device id yet. The config must be
        // stored under the same id the library sends.
        String device = ActivityStack.getInstance().getDeviceId();
        return device.isEmpty() ? DeviceInfo.from(RuntimeEnvironment.getApplication()).getDeviceId() : device;
    }

    private static void setConfig(String section, String json) throws Exception {
        // Stores one config section for this device on the server. The test re-inits afterward
        // (state set to 0) so the new section is read.
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set").addBodyParam("device", device())
                .addBodyParam(section, json).execute();
    }

    /** The installed APK of the host (under Robolectric, the resource APK): the file the check hashes. */
    private static byte[] installedApk() throws Exception {
        // The patch test derives its new release from these bytes and names this path as the old
        // APK when publishing.
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).toPath());
    }

    private File release(byte[] bytes) throws Exception {
        // createTempFile gives each release a unique name, so one test can publish twice without
        // the files clashing.
        File apk = File.createTempFile("release", ".apk", tmp.getRoot());
        Files.write(apk.toPath(), bytes);
        return apk;
    }

    private void startInit() {
        // The init callback does nothing, because the tests learn that init is done by polling
        // SdkInitializer.isInitialized.
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("upgrade-test"));
        OperateCenter.getInstance().init(activity, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User currentUser) {
            }
        });
    }

    private void init() throws Exception {
        startInit();
        waitUntil(SdkInitializer::isInitialized);
        assertTrue(SdkInitializer.isInitialized());
    }

    private static <T> Progress<T> await(Progress<T> progress) throws Exception {
        // Waits for onFinished. Then it checks that onStart came first, and that a code was set;
        // if not, the server's message is the failure text.
        waitUntil(() -> progress.code != null);
        assertTrue(progress.started);
        assertNotNull(progress.message, progress.code);
        return progress;
    }

    private Progress<UpgradeInfo> check() throws Exception {
        Progress<UpgradeInfo> checked = new Progress<>();
        // The check's result arrives through the Progress callbacks; await returns the same object
        // once its code is set.
        OperateCenter.getInstance().doCheck(activity, checked);
        return await(checked);
    }

    @Test
    public void checkReportsNoUpgradeAndDisabledChecks() throws Exception {
        init();
        Progress<UpgradeInfo> latest = check();
        // With only the version-0 release published, the check reports 10501, both as the finish
        // code and in the UpgradeInfo.
        assertEquals(10501, (int) latest.code);
        assertEquals(10501, latest.result.code());

        setConfig("upgrade", "{\"disabled\":true}");
        SdkInitializer.state = 0;
        // Init has to run again so it reads the disabled upgrade section just stored.
        init();
        Progress<UpgradeInfo> disabled = new Progress<>();
        SingleGame.doCheck(activity, disabled);
        // There is no await here: with checks disabled, SingleGame.doCheck has already finished
        // with 199 when it returns.
        assertEquals(199, (int) disabled.code);
        assertEquals(199, disabled.result.code());
    }

    @Test
    public void fullApkIsCheckedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] bytes = new byte[300 * 1024];
        // 300 KiB of seeded random bytes, so the download is large enough to report progress more
        // than once.
        new Random(5).nextBytes(bytes);
        init();
        UpgradeDownloadTaskTest.publish(release(bytes), 2, null);

        Progress<UpgradeInfo> checked = check();
        // Version code 2 is newer than the installed host, so the check answers 200 with a full
        // APK type. Nothing has been downloaded yet, so no prepared file.
        assertEquals(200, (int) checked.code);
        UpgradeInfo info = checked.result;
        assertEquals(UpgradeInfo.UPGRADE_TYPE_APK, info.upgradeType());
        assertEquals(2, info.apkVersionCode());
        assertFalse(info.havePreparedFile());

        Progress<Void> downloaded = new Progress<>();
        OperateCenter.getInstance().doDownload(info, downloaded);
        await(downloaded);
        assertEquals(downloaded.message, 0, (int) downloaded.code);
        // The last progress value is the full length, 307200, so the count covers the whole file.
        assertEquals(bytes.length, (long) downloaded.steps.get(downloaded.steps.size() - 1));
        assertArrayEquals(bytes, Files.readAllBytes(new File(info.tempFilePath()).toPath()));

        Progress<Void> installed = new Progress<>();
        OperateCenter.getInstance().doInstall(info, installed);
        // The install reports step 5 right away and never calls onFinished. The handover to the
        // installer is the end of what the library does.
        assertEquals(5L, (long) installed.steps.get(0));
        assertNull(installed.code);
        // The installer is started as a view intent with the APK MIME type.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void theDownloadsFinishHandlerMayInstallAtOnce() throws Exception {
        init();
        // 100 KiB of zero bytes; the content does not matter here, only the size.
        UpgradeDownloadTaskTest.publish(release(new byte[100 * 1024]), 2, null);
        final UpgradeInfo info = check().result;
        final Progress<Void> installed = new Progress<>();
        Progress<Void> downloaded = new Progress<Void>() {
            @Override
            public void onFinished(int code, String message, Void result) {
                super.onFinished(code, message, result);
                // The install is started from inside the download's finish callback, which must
                // not stop it from reaching the installer.
                SingleGame.doInstall(info, installed);
            }
        };
        SingleGame.doDownload(info, downloaded);
        await(downloaded);
        assertEquals(downloaded.message, 0, (int) downloaded.code);
        // No finish code together with step 5 shows the nested install went as far as the
        // installer.
        assertNull(installed.message, installed.code);
        assertEquals(5L, (long) installed.steps.get(0));
    }

    @Test
    public void downloadWithAnotherMd5EndsInTheMd5Error() throws Exception {
        init();
        UpgradeDownloadTaskTest.publish(release(new byte[100 * 1024]), 2, null);
        UpgradeInfo info = check().result;
        // The server now serves other bytes than the md5 the check gave
        UpgradeDownloadTaskTest.publish(release(new byte[]{1, 2, 3}), 2, null);

        Progress<Void> downloaded = new Progress<>();
        SingleGame.doDownload(info, downloaded);
        await(downloaded);
        // The bytes served no longer match info's md5, so the download ends with code 2 and the
        // partial file is deleted.
        assertEquals(2, (int) downloaded.code);
        assertFalse(new File(info.tempFilePath()).exists());
    }

    @Test
    public void patchIsDownloadedAndMergedIntoTheNewApkBeforeInstalling() throws Exception {
        byte[] old = installedApk();
        byte[] updated = old.clone();
        // Overwrites 4000 bytes, indexes 5000 to 8999, with (byte) i, which wraps every 256. For
        // example, 5000 becomes (byte) 136, that is -120. The installed APK must be longer than
        // 9000 bytes.
        for (int i = 5000; i < 9000; i++) {
            updated[i] = (byte) i;
        }
        init();
        // Naming the installed APK's path as old is what makes the check offer a patch rather than
        // the full APK.
        UpgradeDownloadTaskTest.publish(release(updated), 2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);

        UpgradeInfo info = check().result;
        assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, info.upgradeType());
        Progress<Void> downloaded = new Progress<>();
        SingleGame.doDownload(info, downloaded);
        await(downloaded);
        assertEquals(downloaded.message, 0, (int) downloaded.code);

        Progress<Void> installed = new Progress<>();
        SingleGame.doInstall(info, installed);
        // Merging runs in the background, so the test waits for both steps or for a finish code
        // that would mean the merge failed.
        waitUntil(() -> installed.steps.size() == 2 || installed.code != null);
        assertEquals(installed.message, 2, installed.steps.size());
        assertEquals(4L, (long) installed.steps.get(0));
        assertEquals(5L, (long) installed.steps.get(1));
        // The merged APK is written next to the patch, at tempFilePath with ".patch" removed, and
        // must equal the new release byte for byte.
        String merged = info.tempFilePath().replace(".patch", "");
        assertArrayEquals(updated, Files.readAllBytes(new File(merged).toPath()));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void initShowsTheUpgradeDialogAndGoesOnAfterIt() throws Exception {
        UpgradeDownloadTaskTest.publish(release(new byte[1024]), 2, null);
        // init is only started, not awaited, because it stops at the upgrade dialog.
        startInit();
        Dialog dialog = upgradeDialog();
        assertEquals("cn.m4399.operate.upgrade.UpgradeDialog", dialog.getClass().getName());
        idle();
        // After idling, init is still not done while the dialog is showing, so init waits for the
        // user's answer.
        assertFalse(SdkInitializer.isInitialized());

        // The negative button is looked up by its resource name. Clicking it declines the upgrade,
        // and init then finishes.
        int next = activity.getResources().getIdentifier("m4399_id_tv_negative", "id", activity.getPackageName());
        dialog.findViewById(next).performClick();
        waitUntil(SdkInitializer::isInitialized);
        assertTrue(SdkInitializer.isInitialized());
    }

    /** The upgrade dialog init shows; a login popup of an earlier init may still come up after it. */
    private static Dialog upgradeDialog() throws Exception {
        // Returns the first dialog that is still showing and whose class lies in the upgrade
        // package; a login popup of another class is skipped. If the wait runs out, null comes
        // back.
        Callable<Dialog> shown = () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.getClass().getName().startsWith("cn.m4399.operate.upgrade.")) {
                    return d;
                }
            }
            return null;
        };
        waitUntil(() -> shown.call() != null);
        return shown.call();
    }

    /** At init, a release only the game box installs: its own dialog, by whether the game box is there. */
    private Dialog initWithGameBoxRelease() throws Exception {
        // Reset so this second init in the same test runs again. The release is posted directly
        // because publish() cannot send game_box_only.
        SdkInitializer.state = 0;
        HttpRequest2.post().setUrl("https://upgrade-api.example/stub/upgrade/publish")
                .addBodyParam("apk", release(new byte[1024]).getPath()).addBodyParam("versioncode", "2")
                .addBodyParam("version", "2.0").addBodyParam("game_box_only", "1").execute();
        startInit();
        Dialog dialog = upgradeDialog();
        assertFalse(SdkInitializer.isInitialized());
        // Dismissing the dialog, instead of clicking a button, also lets init finish.
        dialog.dismiss();
        waitUntil(SdkInitializer::isInitialized);
        assertTrue(SdkInitializer.isInitialized());
        return dialog;
    }

    @Test
    public void initOffersTheGameBoxUpgradeWhenOnlyTheGameBoxUpdates() throws Exception {
        // With no game box package installed, the release that only the game box installs brings
        // up the external-update dialog.
        assertEquals("cn.m4399.operate.upgrade.UpgradeDialogs$ExternalUpdateDialog",
                initWithGameBoxRelease().getClass().getName());

        PackageInfo gameBox = new PackageInfo();
        gameBox.packageName = "com.m4399.gamecenter";
        // Installing the game box package in the shadow package manager changes which dialog init
        // picks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gameBox);
        // Clears the shown-dialog list, so the scan for the second init starts empty.
        ShadowDialog.reset();
        assertEquals("cn.m4399.operate.upgrade.UpgradeDialogs$UpgradeDialog",
                initWithGameBoxRelease().getClass().getName());
    }
}
