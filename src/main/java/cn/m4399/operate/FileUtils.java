package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers. None throws: a failure is logged and shows in the result.
 */
public class FileUtils {

    /**
     * Creates the directory path/names[0]/names[1]/... (path itself when names is empty).
     *
     * @return true when the directory exists afterwards
     */
    public static boolean createDirs(String path, String[] names) {
        File dir = new File(path);
        for (String name : names) {
            dir = new File(dir, name);
        }
        // isDirectory comes first because mkdirs returns false for a directory that already
        // exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createDirectoryIn(File parent, String[] names) {
        return createDirs(parent.getAbsolutePath(), names);
    }

    /**
     * Creates the file and its parent directories.
     *
     * @return true when the file exists afterwards
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        // An existing file counts as success and is left untouched; a directory at the path gives
        // false.
        if (file.isFile()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            // createNewFile is false when the file already exists, e.g. one made meanwhile; isFile
            // turns that into success.
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            Logger.error("Create %s failed: %s", path, e.getMessage());
            return false;
        }
    }

    /**
     * Makes the file or directory readable by every user, so other apps (the installer) can read
     * it.
     */
    public static boolean makeReadable(String path) {
        // The false flag grants read to everyone, not just the owner. The result is false when the
        // file system refuses or the file is missing.
        return new File(path).setReadable(true, false);
    }

    public static boolean exists(String path) {
        // Only this method accepts null; the others throw NullPointerException on it.
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        File file = new File(path);
        // A missing file counts as deleted; a non-empty directory cannot be deleted and gives
        // false.
        return !file.exists() || file.delete();
    }

    /**
     * @return the file's text (UTF-8), or "" when it cannot be read
     */
    public static String read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Sized from the length read up front. If the file shrinks meanwhile, only the bytes
            // read are decoded; if it grows, the text is cut at the old length.
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the file ends.
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1) {
                off += n;
            }
            return new String(bytes, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error("Read %s failed: %s", path, e.getMessage());
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content with the text (UTF-8), creating the file when needed.
     */
    public static boolean write(String path, String content) {
        // createFile also makes the parent directories.
        if (!createFile(path)) {
            return false;
        }
        OutputStream out = null;
        try {
            // append is false, so an existing file is truncated before the write.
            out = new FileOutputStream(path, false);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error("Write %s failed: %s", path, e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    public static String readFileToString(File file) {
        return read(file.getAbsolutePath());
    }

    public static boolean writeToFile(File file, String content) {
        return write(file.getAbsolutePath(), content);
    }

    /**
     * Close errors are dropped; the read or write result is already decided.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
