/*
 * Covers local storage helpers under Robolectric. DualPreferences keeps an internal
 * SharedPreferences file and an external file store in step, DateRangeChecker reads an allowed
 * date period from device settings, and GzipUtils compresses and restores bytes. For
 * DualPreferences each side carries a "t" timestamp, and constructing the object copies the side
 * with the larger value over the other as a whole.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dualPreferencesCopyTheNewerSideOverTheOlder() {
        // Reports external storage as mounted so the external side of DualPreferences is usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "dual");

        // internal side is newer: it replaces the external copy, the external-only key is dropped
        context.getSharedPreferences("store_a", 0).edit().putLong("t", 2000).putString("name", "inner").commit();
        PrefsFile.Editor outer = new FileStore(dir.getPath()).openStore("store_a", 0).edit();
        outer.putLong("t", 1000).putString("name", "outer").putString("only_outer", "x").commit();
        // Constructing DualPreferences runs the sync: internal t 2000 beats external t 1000.
        new DualPreferences(context, "dual", "store_a", false, false);
        PrefsFile external = new FileStore(dir.getPath()).openStore("store_a", 0);
        assertEquals("inner", external.getString("name", ""));
        // The copy replaces the external store rather than merging into it, so the external-only
        // key is gone.
        assertEquals("", external.getString("only_outer", ""));

        // external side is newer: it replaces the internal copy
        context.getSharedPreferences("store_b", 0).edit().putLong("t", 1000).putString("name", "inner").commit();
        new FileStore(dir.getPath()).openStore("store_b", 0).edit().putLong("t", 3000).putString("name", "outer").commit();
        // External t 3000 beats internal t 1000, so both the returned prefs and the internal file
        // now read "outer".
        DualPreferences prefs = new DualPreferences(context, "dual", "store_b", false, false);
        assertEquals("outer", prefs.getString("name"));
        assertEquals("outer", context.getSharedPreferences("store_b", 0).getString("name", ""));
    }

    @Test
    public void dateRangeCheckerSaysInOrOutAroundThePeriodBounds() {
        SharedPreferences settings = context.getSharedPreferences("m4399_device_settings", 0);
        // The period is stored as start&end in yyyy-MM-dd; yesterday to tomorrow contains today.
        settings.edit().putString("active_period", day(-1) + "&" + day(1)).commit();
        assertTrue(DateRangeChecker.isInAllowedPeriod(context));
        // A period starting tomorrow does not contain today.
        settings.edit().putString("active_period", day(1) + "&" + day(3)).commit();
        assertFalse(DateRangeChecker.isInAllowedPeriod(context));
        // the end may be pushed back by up to one day, not by two
        settings.edit().putString("active_period", day(-5) + "&" + day(-2)).commit();
        assertFalse(DateRangeChecker.isInAllowedPeriod(context));
        // Text that does not parse as a period counts as outside it.
        settings.edit().putString("active_period", "not a period").commit();
        assertFalse(DateRangeChecker.isInAllowedPeriod(context));
    }

    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    @Test
    public void gzipRoundTrips() throws Exception {
        byte[] data = "m4399 m4399 m4399 operate".getBytes("UTF-8");
        byte[] packed = GzipUtils.gzipCompress(data);
        // 0x1f is the first byte of the gzip header, so the output is gzip and not a bare deflate
        // stream.
        assertEquals(0x1f, packed[0] & 0xff);
        assertArrayEquals(data, GzipUtils.gzipDecompress(packed));
        // Empty input round-trips to an empty array.
        assertArrayEquals(new byte[0], GzipUtils.gzipDecompress(GzipUtils.gzipCompress(new byte[0])));
    }
}
