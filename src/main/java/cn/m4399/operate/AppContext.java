/*
 * Holds process-wide static state for the SDK: the application Context, the active
 * TransitionConfig, the current Account and a lazily built thread pool. Building a
 * TransitionConfig writes its Context into the static appContext, so one must be constructed
 * before getContext, inflate, getLayoutInflater or getMainDir are used. init then stores that
 * config once and starts the log level, network config, downloader and, if asked, crash logging
 * from it. getOptions and getAccount return fresh defaults rather than null when nothing has been
 * stored.
 */
package cn.m4399.operate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.network.NetworkConfig;
import cn.m4399.operate.support.network.NetworkImageLoader;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppContext {
    /**
     * Written only by the TransitionConfig constructor, so every new TransitionConfig replaces it,
     * even one built just as a default by getOptions.
     */
    static Context appContext;
    private static TransitionConfig options;
    private static Account account;
    /**
     * Built on the first getExecutor call and reused afterwards; its size is fixed at that moment
     * by calcThreadCount.
     */
    private static ExecutorService executor;
    private final static int MIN_THREADS = 5;
    private static final int MAX_THREADS = 12;
    private final static int DEFAULT_RETRY = 3;

    public static void log(String logTag, String logPath) {
        Logger.init(logTag, logPath);
    }

    public static Context getContext() {
        return appContext;
    }

    public static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(calcThreadCount());
        }
        return executor;
    }

    public static NetworkImageLoader getImageLoader() {
        return NetworkImageLoader.getInstance();
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    /**
     * True only when the build type equals "debug" ignoring case, so "Debug" counts; a null build
     * type gives false. Reads options directly, not through getOptions.
     */
    public static boolean isDebug() {
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static TransitionConfig getOptions() {
        // Before init a fresh default config is returned on each call; it is built with the
        // current context, so appContext keeps its value.
        return options == null ? new TransitionConfig(appContext) : options;
    }

    /**
     * When no account was stored, each call returns a new empty Account, so edits to it are lost
     * unless passed to setAccount.
     */
    public static Account getAccount() {
        return account == null ? new Account() : account;
    }

    /**
     * Four threads per core, clamped to the range 5 to 12: one core gives 4, raised to 5; two
     * cores give 8; four cores give 16, cut to 12.
     */
    private static int calcThreadCount() {
        int count = Runtime.getRuntime().availableProcessors() * 4;
        if (count < MIN_THREADS) {
            return MIN_THREADS;
        }
        return Math.min(count, MAX_THREADS);
    }

    public static void init(TransitionConfig options) {
        // The first call that leaves both fields set wins and later calls are ignored; while
        // appContext is still null a later call replaces the stored options.
        if (AppContext.options != null && appContext != null) {
            return;
        }
        // getAccount here yields a default empty account if setAccount has not run yet.
        Logger.debugLog("%s, %s", options, getAccount());
        AppContext.options = options;
        Logger.configureLevel(options.debuggable);
        // Both receive the context recorded when the passed config was constructed.
        NetworkConfig.init(getContext());
        ApkDownloader.init(getContext());
        if (options.uploadCrash) {
            CrashLogger.start();
        }
    }

    public static void setAccount(Account account) {
        AppContext.account = account;
    }

    /**
     * Goes through getOptions, so before init this is the theme of a fresh default config, which
     * is 0.
     */
    public static int getTheme() {
        return getOptions().theme;
    }

    /**
     * With a null root the layout_ attributes on the inflated root are not applied until the
     * caller adds it to a parent.
     */
    public static View inflate(int layout) {
        return LayoutInflater.from(appContext).inflate(layout, null);
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    /**
     * Mutable holder with chainable setters; every field starts as an empty string, not null.
     */
    public static class Account {
        public String id = "";
        public String name = "";
        public String state = "";

        public Account setId(String id) {
            this.id = id;
            return this;
        }

        public Account setName(String name) {
            this.name = name;
            return this;
        }

        public Account setState(String state) {
            this.state = state;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            return "Account{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }

    /**
     * Built with chainable setters and passed to AppContext.init; authority starts empty while the
     * other strings stay null until set.
     */
    public static class TransitionConfig {
        public String appId;
        public String sdkVersion;
        public String sdkBuildType;
        public String authority = "";
        private String mainDir;
        public String userAgent;
        public String sdkName;
        public String sdkFlavor;
        public int exitAnim;
        public int theme;
        public int popEnterAnim;
        public int popExitAnim;
        public int enterAnim;
        public boolean forceUpdate;
        public boolean uploadCrash = false;
        // Whether to ignore SSL errors; off unless a caller turns it on.
        public boolean ignoreSslError = false;
        public boolean debuggable;
        public int windowAnimations;
        // Handed to the carrier login SDK as its trace logger; none is set, so it traces nothing.
        public Object traceLogger;

        /**
         * Side effect: stores the context globally, overwriting any earlier one.
         */
        public TransitionConfig(Context context) {
            AppContext.appContext = context;
        }

        public TransitionConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TransitionConfig setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public TransitionConfig setMainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public TransitionConfig setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public TransitionConfig setSdkFlavor(String sdkFlavor) {
            this.sdkFlavor = sdkFlavor;
            return this;
        }

        public TransitionConfig setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public TransitionConfig setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public TransitionConfig setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public TransitionConfig setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public TransitionConfig setIgnoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public TransitionConfig setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public TransitionConfig setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public TransitionConfig setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public TransitionConfig setPopEnterAnim(int anim) {
            this.popEnterAnim = anim;
            return this;
        }

        public TransitionConfig setPopExitAnim(int anim) {
            this.popExitAnim = anim;
            return this;
        }

        public TransitionConfig setEnterAnim(int anim) {
            this.enterAnim = anim;
            return this;
        }

        public TransitionConfig setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
            return this;
        }

        public TransitionConfig setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // Only the fields listed here are printed; animations, theme and forceUpdate are left
            // out.
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + userAgent + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }

        /**
         * When mainDir is unset or empty it uses the external files dir, or the internal files dir
         * if that is null, creates a subdirectory named sdkName there, and caches the path only
         * when creation reports success. Files dir "/x/files" with sdkName "sdk" gives
         * "/x/files/sdk". On failure the unset value is returned and the next call tries again.
         */
        public String getMainDir() {
            if (TextUtils.isEmpty(mainDir)) {
                File filesDir = appContext.getExternalFilesDir(null);
                if (filesDir == null) {
                    filesDir = appContext.getFilesDir();
                }
                boolean isCreated = FileUtils.createDirectoryIn(filesDir, new String[]{sdkName});
                if (isCreated) {
                    mainDir = filesDir.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }
    }
}
