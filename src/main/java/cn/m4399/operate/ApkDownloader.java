/*
 * Finds and drives APK downloads through the system DownloadManager. query scans every download
 * row for the URL and keeps the status and file path of the one with the highest id. It
 * short-circuits to STATUS_INSTALLED when the named package is already present. All download entry
 * points, including onDownloadStart as a WebView DownloadListener, lead through query into
 * onTaskReady and handleDownloadState. That step decides whether to do nothing, install the
 * finished file, or start the download.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.DownloadListener;

/**
 * Downloads APKs with the system DownloadManager, e.g. the links a web page offers, and installs
 * them once done.
 */
public class ApkDownloader implements DownloadListener {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * Holds the application context, not the caller's activity. Without init, context() falls back
     * to AppContext.
     */
    private static Context context;

    public static void init(Context ctx) {
        if (ctx != null) context = ctx.getApplicationContext();
    }

    private static Context context() {
        return context != null ? context : AppContext.getContext();
    }

    /**
     * The latest download of the URL; status 0 when packageName is given and installed.
     */
    public static DownloadTask query(String url, String packageName) {
        Context ctx = context();
        // An installed package returns at once, without touching DownloadManager; its id is -1 and
        // its path is null.
        if (!TextUtils.isEmpty(packageName) && AppUtils.isInstalled(packageName)) {
            return new DownloadTask(ctx, url, DownloadTask.STATUS_INSTALLED, -1, null);
        }
        int status = DownloadTask.STATUS_NONE;
        long id = -1;
        String path = null;
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The query has no filter, so every download row is read and the URL match is done in the
        // loop.
        Cursor c = dm == null ? null : dm.query(new DownloadManager.Query());
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    long rowId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    // id starts at -1, so the first matching row is taken. A later row with a
                    // higher id replaces it: for rows 12 and 15 of the same URL, row 15's status
                    // and path win.
                    if (url != null && url.equals(uri) && rowId > id) {
                        id = rowId;
                        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // The local URI is turned into a file path. It stays null while no file is
                        // recorded.
                        path = local == null ? null : Uri.parse(local).getPath();
                    }
                }
            } finally {
                // finally closes the cursor even if a column lookup throws.
                c.close();
            }
        }
        // With no matching row, the task keeps STATUS_NONE and id -1, which handleDownloadState
        // starts.
        return new DownloadTask(ctx, url, status, id, path);
    }

    public static DownloadTask taskFor(String url) {
        return query(url, null);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        download(url);
    }

    public void download(String url) {
        download(url, null);
    }

    public void download(String url, String packageName) {
        onTaskReady(query(url, packageName));
    }

    public void downloadGameBox(String url) {
        download(url, GAME_BOX_PACKAGE);
    }

    public void resolve(String url) {
        download(url);
    }

    /**
     * A hook that subclasses can override to act on the task before, or instead of, the default
     * handling.
     */
    protected void onTaskReady(DownloadTask task) {
        handleDownloadState(task);
    }

    /**
     * Installs a finished download whose file is still there, leaves a running one alone and
     * starts every other.
     */
    protected void handleDownloadState(DownloadTask task) {
        switch (task.getStatus()) {
            case DownloadTask.STATUS_INSTALLED:
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_PENDING:
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // When installApk returns false, the download is started again.
                if (!AppUtils.installApk(task.getFilePath())) task.start();
                break;
            // Any status not listed above, such as failed, paused or STATUS_NONE, goes to
            // task.start.
            default:
                task.start();
                break;
        }
    }
}
