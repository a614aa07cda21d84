package com.unicom.xiaowo.account.shield.utils;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Unicom account "shield" SDK's dex helper: finds the SDK's dex in the app's
 * files folder or its assets (both named "account_shield.dex"), copies it to the code cache, loads
 * it with a DexClassLoader, and keeps that loader.
 */
public class DexFileHelper {

    private static final String DEX_NAME = "account_shield.dex";
    private static ClassLoader classLoader;

    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Returns null when the files folder has no dex.
     */
    public static InputStream openLocalDex(Context context) throws IOException {
        File file = new File(context.getFilesDir(), DEX_NAME);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * Returns null when the assets have no dex.
     */
    public static InputStream openAssetDex(Context context) {
        try {
            return context.getAssets().open(DEX_NAME);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String getDexPath(Context context) {
        return new File(context.getCodeCacheDir(), DEX_NAME).getAbsolutePath();
    }

    public static void saveDex(Context context, byte[] dex) throws IOException {
        FileOutputStream out = new FileOutputStream(getDexPath(context));
        try {
            out.write(dex);
        } finally {
            out.close();
        }
    }

    public static DexClassLoader createClassLoader(Context context, String dexPath) {
        DexClassLoader loader = new DexClassLoader(dexPath, context.getCodeCacheDir().getAbsolutePath(), null,
                context.getClassLoader());
        classLoader = loader;
        return loader;
    }

    public static void deleteDex(Context context) {
        new File(getDexPath(context)).delete();
    }
}
