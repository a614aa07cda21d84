/*
 * Checks that TaskMerge rebuilds a new APK from the installed APK and an xdelta3 patch through the
 * native library. It also checks that a patch which is not a delta of the installed file fails
 * with code 2. The test needs the xdelta3 tool on the PATH and the native library on
 * java.library.path.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.Response2;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TaskMergeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadNative() {
        // As SdkInitializer does at init; the library is found through java.library.path
        System.loadLibrary("m4399OperateSDKNative");
    }

    @Test
    public void nativeMergeBuildsTheNewFileFromOldFileAndPatch() throws Exception {
        // The seed 1 makes the 64 KiB of random data the same on every run. Bytes 1000 to 2999 are
        // then overwritten with (byte) i, for example i = 1000 gives 1000 − 3×256 = 232, stored as
        // −24, so the two files differ in a 2000-byte run.
        byte[] old = new byte[64 * 1024];
        new Random(1).nextBytes(old);
        byte[] updated = old.clone();
        for (int i = 1000; i < 3000; i++) {
            updated[i] = (byte) i;
        }
        File oldApk = tmp.newFile("installed.apk");
        File newApk = tmp.newFile("release.apk");
        Files.write(oldApk.toPath(), old);
        Files.write(newApk.toPath(), updated);
        File patch = new File(tmp.getRoot(), "game.apk.patch");
        // The arguments are -e to encode, -f to overwrite an existing output and -s to name the
        // source (old) file. Waiting for exit code 0 makes sure the patch is complete before the
        // merge reads it.
        Process p = new ProcessBuilder("xdelta3", "-e", "-f", "-s", oldApk.getPath(), newApk.getPath(),
                patch.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        // doInBackground is called directly on the test thread, so the merge finishes before the
        // assertions. The test expects the result as "game.apk" beside the "game.apk.patch" it was
        // given.
        Response2<Void> merged = new TaskMerge().doInBackground(oldApk.getPath(), patch.getPath());
        assertTrue(merged.getMessage(), merged.isSuccess());
        assertArrayEquals(updated, Files.readAllBytes(new File(tmp.getRoot(), "game.apk").toPath()));

        // A patch that is not a delta of the installed file fails with code 2
        Files.write(patch.toPath(), old);
        Response2<Void> broken = new TaskMerge().doInBackground(oldApk.getPath(), patch.getPath());
        assertFalse(broken.isSuccess());
        assertEquals(2, broken.getCode());
    }
}
