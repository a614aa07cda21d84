/*
 * Checks that UdidManager builds an id of a fixed shape and writes a copy under several external
 * storage folders. A new instance returns the same id after every file copy is deleted and puts
 * the files back. When every copy holds a forged id, it still returns the first one.
 */
package cn.m4399.operate;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UdidManagerTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(new AppContext.TransitionConfig(app));
        // The manager writes its copies to external storage, so write access is granted before
        // each test, on the same application that AppContext was given.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void makesAnIdOfTheDocumentedShapeAndKeepsIt() throws Exception {
        String udid = new UdidManager().getUdid();
        // 14 date digits, 32 md5 hex, "00", 14 checksum hex
        assertTrue(udid, udid.matches("\\d{14}[0-9a-f]{32}00[0-9a-f]{14}"));

        // Download is one of the six folders the loop below clears. Reading this copy back shows
        // that the id went out to external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "Download/.sys_idx0");
        assertEquals(udid, FileUtils.readFileToString(copy).trim());
        assertEquals(udid, new UdidManager().getUdid());

        // with every external copy gone, the preferences copy still gives the same id and restores them
        for (String dir : new String[]{".system_ext", ".system_process", "Download", "Music", "Video", "Picture"}) {
            new File(Environment.getExternalStorageDirectory(), dir + "/.sys_idx0").delete();
        }
        assertFalse(copy.exists());
        assertEquals(udid, new UdidManager().getUdid());
        assertEquals(udid, FileUtils.readFileToString(copy).trim());
    }

    @Test
    public void aTamperedCopyIsNotTaken() throws Exception {
        String udid = new UdidManager().getUdid();
        // The id has 46 characters before its "00" pair (14 date digits plus 32 hex), so index 47
        // is the pair's second character. Flipping it gives an id that differs from the real one
        // in a single character.
        String forged = udid.substring(0, 47) + (udid.charAt(47) == '0' ? '1' : '0') + udid.substring(48);
        for (String dir : new String[]{".system_ext", ".system_process", "Download", "Music", "Video", "Picture"}) {
            FileUtils.writeToFile(new File(Environment.getExternalStorageDirectory(), dir + "/.sys_idx0"), forged);
        }
        // All six external copies hold the forged id, yet a new manager still answers with the
        // real one, so a copy is not taken as it stands.
        assertEquals(udid, new UdidManager().getUdid());
    }
}
