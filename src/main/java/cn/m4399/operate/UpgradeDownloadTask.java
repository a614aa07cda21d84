package cn.m4399.operate;

import android.os.AsyncTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an upgrade file (a full apk or a patch) to a local file and checks its md5.
 * Parameters: url, local file path, expected md5. Progress is reported as (bytes, total).
 * Finishes with code 0 when the file was downloaded, -1 when the local file already had the md5,
 * 1 on a network or file error and 2 when the downloaded file does not match the md5.
 */
public class UpgradeDownloadTask extends AsyncTask<String, Long, Response2<Void>> {
    private static final int BUFFER_SIZE = 8192;
    /**
     * The 45 seconds applies to connecting and, separately, to each read.
     */
    private static final int TIMEOUT_MS = 45000;
    // Progress is published about every 64 KB, not on each read
    private static final long PUBLISH_STEP = 64 * 1024;

    private final DownloadCallback<Void> callback;

    public UpgradeDownloadTask(DownloadCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // AsyncTask runs this on the UI thread before doInBackground starts. onProgressUpdate and
        // onPostExecute also run on the UI thread.
        callback.onStart();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is bytes done and values[1] is the total, which is -1 when the length is
        // unknown.
        callback.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Response2<Void> result) {
        callback.onFinished(result);
    }

    @Override
    protected Response2<Void> doInBackground(String... params) {
        String url = params[0];
        String path = params[1];
        String md5 = params[2];

        File file = new File(path);
        // A missing file has length 0, so the md5 check is skipped. A file that already matches
        // reports full progress and returns -1 with success.
        if (file.length() > 0 && Md5Util.verifyFileMd5(path, md5)) {
            publishProgress(file.length(), file.length());
            return new Response2<>(-1, true, ResUtils.stringId("m4399_ope_upd_download_exists"));
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.logErrorMessage("Download %s failed, http %s", url,
                        ((HttpURLConnection) connection).getResponseCode());
                return new Response2<>(1, false, ResUtils.stringId("m4399_ope_upd_error_download"));
            }
            // getContentLength returns -1 when the server sends no length or the length exceeds
            // the int range.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            // This truncates an existing file. A missing directory throws FileNotFoundException,
            // which is caught below as an IOException.
            out = new FileOutputStream(file);

            byte[] buffer = new byte[BUFFER_SIZE];
            long bytes = 0;
            long published = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                // With full 8192-byte reads, progress is published every 8th read. Shorter reads
                // stretch that out.
                if (bytes - published >= PUBLISH_STEP) {
                    published = bytes;
                    publishProgress(bytes, total);
                }
            }
            out.flush();
            // This final publish reports the bytes written since the last 64 KB step.
            publishProgress(bytes, total);
        } catch (IOException e) {
            // The partly written file stays on disk. A later run fails its md5 check and downloads
            // it again.
            Logger.logErrorMessage("Download %s failed: %s", url, e.getMessage());
            return new Response2<>(1, false, ResUtils.stringId("m4399_ope_upd_error_download"));
        } finally {
            // The finally block closes both streams on every path, including the early return on a
            // bad status.
            close(in);
            close(out);
        }

        // A file that does not match the expected md5 is deleted, so it is never installed
        if (!Md5Util.verifyFileMd5(path, md5)) {
            FileUtils.delete(path);
            return new Response2<>(2, false, ResUtils.stringId("m4399_ope_upd_error_md5"));
        }
        return new Response2<>(0, true, ResUtils.stringId("m4399_ope_upd_download_success"));
    }

    /**
     * Close errors are ignored. A bad file still fails the md5 check that follows.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
