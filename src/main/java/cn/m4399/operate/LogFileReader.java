/*
 * Reads a whole text file under a directory into one trimmed UTF-8 string, returning "" on any
 * failure.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

final class LogFileReader {
    /**
     * The text of the log file, trimmed; "" when it cannot be read.
     */
    static String read(String dir, String file) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(dir, file));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks until end of stream, so the whole file is read whatever its
            // length.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            // A missing file, an unreadable file and a decoding error all give "", which looks the
            // same as an empty file.
            return "";
        } finally {
            // The file is closed in every outcome, and a close error is dropped so it cannot
            // replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
