/*
 * Reads the newest row of a media store image table on each change. When that row is a screenshot
 * added within ten seconds, its path is posted to the handler once. That handler also carries the
 * onChange calls, and lastPath stops repeat notifications for the same file.
 */
package cn.m4399.operate;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches one media store table of images; when the newest image is a screenshot taken a moment
 * ago, it sends message 2002 with the file path under "CAPTURE_SCREEN_PATH_KEY" to the handler.
 */
class ScreenshotObserver extends ContentObserver {
    static final int MSG_SCREENSHOT = 2002;
    private static final long MAX_AGE_SECONDS = 10;
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screencapture", "screen_capture", "截屏"};

    private final Uri contentUri;
    private final Handler handler;
    private String lastPath;

    ScreenshotObserver(Uri contentUri, Handler handler) {
        super(handler);
        this.contentUri = contentUri;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Sends the older callback through the uri form so both take the same path.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Cursor cursor = null;
        try {
            // Sorting by DATE_ADDED descending makes the first row the newest image.
            cursor = AppContext.getContext().getContentResolver().query(contentUri,
                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                long added = cursor.getLong(1);
                // isScreenshot runs first and rejects a null path, so equals is never called on
                // null. lastPath keeps a single insert that fires several changes from sending
                // several messages.
                if (isScreenshot(path, added) && !path.equals(lastPath)) {
                    lastPath = path;
                    Message msg = handler.obtainMessage(MSG_SCREENSHOT);
                    Bundle data = new Bundle();
                    data.putString("CAPTURE_SCREEN_PATH_KEY", path);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        } catch (RuntimeException e) {
            Logger.errorIfEnabled("Screenshot query failed: %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenshot(String path, long addedSeconds) {
        // DATE_ADDED is in seconds, hence the division by 1000. abs accepts rows up to 10 s either
        // side of now; for example, with now at 1000, added 995 passes and added 985 fails.
        if (path == null || Math.abs(System.currentTimeMillis() / 1000 - addedSeconds) > MAX_AGE_SECONDS) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing the same under every locale, so the keywords match the
        // same paths everywhere.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
