/*
 * Tests how UpgradeModel, after parseBody reads an upgrade-check JSON, prepares files in a
 * download folder. A full upgrade targets "game.apk" and writes the APK md5 to a meta file; a
 * patch upgrade targets "game.apk.patch". A local patch counts as ready only when its md5 matches
 * and its meta from an earlier prepareFiles exists; otherwise it is removed or left not ready.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Md5Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpgradeModelTest {

    /**
     * This value is only compared as text: a full download writes it unchanged to the meta file.
     */
    private static final String APK_MD5 = "0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String dir;

    @Before
    public void setUp() {
        new AppContext.TransitionConfig(RuntimeEnvironment.getApplication());
        dir = tmp.getRoot().getPath();
    }

    /**
     * Without patchMd5 the JSON has no patch fields and the model takes the full-APK route. With
     * one it gets a patch URL and that md5. The temp file names come from the "packag" value
     * "game".
     */
    private static UpgradeModel checked(String patchMd5) throws Exception {
        JSONObject json = new JSONObject()
                .put("versioncode", 2).put("packag", "game")
                .put("md5_file", APK_MD5).put("downurl", "https://upgrade-api.example/a.apk");
        if (patchMd5 != null) {
            json.put("patch", "https://upgrade-api.example/a.patch").put("patchMd5", patchMd5);
        }
        UpgradeModel model = new UpgradeModel();
        model.parseBody(json);
        return model;
    }

    @Test
    public void fullDownloadDropsAStaleApkAndRecordsItsMd5() throws Exception {
        // A stale "game.apk" is written first so the test can see prepareFiles delete it.
        FileUtils.write(dir + "/game.apk", "left from an older release");

        UpgradeModel model = checked(null);
        model.prepareFiles(dir);

        assertFalse(model.isPatchUpgrade());
        assertEquals(dir + File.separator + "game.apk", model.tempFilePath());
        assertFalse(new File(dir, "game.apk").exists());
        assertFalse(model.havePreparedFile());
        assertEquals(APK_MD5, FileUtils.read(model.getMetaPath()));
    }

    @Test
    public void patchIsDownloadedOnceThenFoundByItsMd5() throws Exception {
        File patch = tmp.newFile("patch-bytes");
        FileUtils.write(patch.getPath(), "xdelta3 patch bytes");
        // The md5 is taken from a file with the same content that is written later to the temp
        // path, so the second check finds a match.
        String patchMd5 = Md5Util.fileMd5(patch);

        UpgradeModel first = checked(patchMd5);
        first.prepareFiles(dir);
        assertTrue(first.isPatchUpgrade());
        assertEquals(dir + File.separator + "game.apk.patch", first.tempFilePath());
        assertFalse(first.havePreparedFile());

        // The download lands on the temp file; the next check finds it ready by its md5
        FileUtils.write(first.tempFilePath(), "xdelta3 patch bytes");
        // A fresh model finds the patch ready because first.prepareFiles left its meta behind. The
        // last test shows that a patch with a matching md5 but no meta is removed.
        UpgradeModel second = checked(patchMd5);
        second.prepareFiles(dir);
        assertTrue(second.isLocalPatchReady());
        assertTrue(new File(second.tempFilePath()).exists());

        // A file that does not match the md5 is not ready
        FileUtils.write(first.tempFilePath(), "damaged");
        // The md5 still names the original bytes, so the "damaged" content fails the match.
        UpgradeModel third = checked(patchMd5);
        third.prepareFiles(dir);
        assertFalse(third.havePreparedFile());
    }

    @Test
    public void patchWithoutItsMetaIsRemovedAndNotReady() throws Exception {
        // No prepareFiles has run in this folder, so the patch has no meta even though its md5
        // matches.
        FileUtils.write(dir + "/game.apk.patch", "xdelta3 patch bytes");
        UpgradeModel model = checked(Md5Util.fileMd5(new File(dir, "game.apk.patch")));
        model.prepareFiles(dir);
        assertFalse(new File(model.tempFilePath()).exists());
        assertFalse(model.isLocalPatchReady());
    }
}
