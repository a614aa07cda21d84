/*
 * Compresses and decompresses byte arrays in memory with GZIP, streaming through a 4096-byte
 * buffer. Read and write errors propagate as IOException. Errors from closing the streams in the
 * finally blocks are swallowed, so they cannot replace the result or the first error.
 */
package cn.m4399.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtils {

    /**
     * Gzip compress
     *
     * @param data raw bytes
     * @return compressed binary
     */
    public static byte[] gzipCompress(byte[] data) throws IOException {
        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream output = null;
        GZIPOutputStream gzip = null;

        try {
            inputStream = new ByteArrayInputStream(data);
            output = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(output);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                gzip.write(buffer, 0, n);
            }
            gzip.flush();
            // finish writes the remaining compressed data and the GZIP trailer into the output;
            // reading the array before it would give an incomplete stream.
            gzip.finish();
            return output.toByteArray();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
            if (output != null) {
                try {
                    // Closing the byte array stream before gzip is harmless, because closing a
                    // ByteArrayOutputStream has no effect and all data was already written by
                    // finish.
                    output.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
        }
    }

    /**
     * Gzip decompress
     *
     * @param data compressed binary
     * @return decompressed binary
     */
    public static byte[] gzipDecompress(byte[] data) throws IOException {
        ByteArrayInputStream input = null;
        GZIPInputStream gunzip = null;
        ByteArrayOutputStream output = null;

        try {
            input = new ByteArrayInputStream(data);
            // The GZIPInputStream constructor reads the header at once, so input that is not GZIP
            // data fails here with an IOException.
            gunzip = new GZIPInputStream(input);

            int n;
            byte[] buffer = new byte[4096];
            output = new ByteArrayOutputStream();
            // Reads to the end of the compressed stream; the output grows as needed, so the result
            // size is not bounded by the buffer.
            while ((n = gunzip.read(buffer, 0, 4096)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
            return output.toByteArray();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
            if (gunzip != null) {
                try {
                    gunzip.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
        }
    }
}
