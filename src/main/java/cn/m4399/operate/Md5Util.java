/*
 * Computes MD5 digests of strings and files, and checks a file against an expected digest. Both
 * digest methods share newDigest and toHex. verifyFileMd5 relies on fileMd5 returning "" when
 * reading fails, so an unreadable file never matches.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 digests as 32 lowercase hex characters.
 */
public class Md5Util {

    public static String md5(String text) {
        MessageDigest digest = newDigest();
        // The text is hashed as UTF-8 bytes; a null text throws NullPointerException.
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        return toHex(digest.digest());
    }

    /**
     * @return the file's digest, or "" when it cannot be read
     */
    public static String fileMd5(File file) {
        MessageDigest digest = newDigest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Streams the file in 8 KB chunks, so a large file is never held in memory.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            Logger.error("Md5 of %s failed: %s", file, e.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @return true when the file exists and its digest matches md5, in any letter case
     */
    public static boolean verifyFileMd5(String path, String md5) {
        File file = new File(path);
        // An empty expected digest is refused up front, so the "" that fileMd5 returns on a read
        // error can never count as a match.
        if (md5 == null || md5.isEmpty() || !file.isFile()) {
            return false;
        }
        return md5.toLowerCase(Locale.US).equals(fileMd5(file));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped as an unchecked one, so callers need no handling
            // for it.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes negative bytes print as two digits: (byte) -1 gives "ff",
            // not a sign-extended value.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
