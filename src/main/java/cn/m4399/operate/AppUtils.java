package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * AppUtil provides helps to operate applications such as install an apk, exit application,
 * launch a target application and so on.
 */
public class AppUtils {

    /**
     * Exit application by actively calling {@link android.os.Process#killProcess(int)}
     *
     * @param activity Maybe an activity of current application.
     */
    public static void exitApp(Activity activity) {
        if (ActivityUtils.isAlive(activity)) {
            activity.finish();
        }

        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return The application information of current application.
     */
    public static ApplicationInfo getApplicationInfo() {
        return AppContext.getContext().getApplicationInfo();
    }

    /**
     * Get application package information by the path of an apk file.
     *
     * @param apkFilePath The path of target apk file.
     * @return The {@link PackageInfo}
     */
    public static PackageInfo getArchiveInfo(String apkFilePath) {
        PackageManager pm = AppContext.getContext().getPackageManager();

        return pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
    }

    /**
     * Install a target apk file.
     *
     * @param absolutePath The absolute path of target apk.
     * @return Install successfully or not.
     */
    public static boolean installApk(String absolutePath) {
        File file = new File(absolutePath);
        if (!file.exists()) {
            return false;
        }

        Context context = AppContext.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hostName = context.getApplicationInfo().packageName;

                // A resource authority as the identity of target apk file.
                String authority = hostName + "." + AppContext.getOptions().authority + ".FileProvider";
                Logger.debug("Target apk path: %s, hostName: %s, authority: %s", absolutePath, hostName,
                         authority);

                Uri apkUri = FileProvider.getUriForFile(context, authority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // Provide target file path via data attribute of an intent.
                Logger.debug("Target apk path: %s, apk exists? %s", absolutePath, file.exists());
                intent.setDataAndType(Uri.fromFile(file),
                                      "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                     e.getMessage(), absolutePath, context.getApplicationInfo().targetSdkVersion,
                     Build.VERSION.SDK_INT);
            return false;
        }

        return true;
    }

    /**
     * Install a target apk file.
     *
     * @param apk Target apk file.
     * @return Install successfully or not.
     */
    public static boolean installApk(File apk) {
        return installApk(apk.getAbsolutePath());
    }

    /**
     * Whether or not a package is installed in the device.
     *
     * @param appPackage Package name of target application.
     * @return Is installed or not.
     */
    public static boolean isInstalled(String appPackage) {
        return getPackageInfo(appPackage) != null;
    }

    /**
     * Get the package information of currently running application.
     *
     * @return The {@link PackageInfo} of current application.
     */
    private static PackageInfo getSelfPackageInfo() {
        return getPackageInfo(AppContext.getContext().getPackageName());
    }

    /**
     * @return Version code of current application.
     */
    public static long getVersionCode() {
        try {
            PackageInfo info = getSelfPackageInfo();
            if (info != null) {
                return info.versionCode;
            }
        } catch (Exception e) {
            Logger.error("Get app version failed: %s", e.getMessage());
        }
        return -1;
    }

    /**
     * @return Version name of current application.
     */
    public static String getVersionName() {
        try {
            PackageInfo info = getSelfPackageInfo();
            if (info != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            Logger.error("Get app version failed: %s", e.getMessage());
        }
        return "";
    }

    /**
     * Get application information of target application.
     *
     * @param appPackage Package of target application.
     * @return The {@link ApplicationInfo} of the target application.
     */
    public static ApplicationInfo getApplicationInfo(String appPackage) {
        try {
            PackageManager pm = AppContext.getContext().getPackageManager();
            return pm.getApplicationInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package '%s' not found, %s", appPackage, e.getMessage());
        }

        return null;
    }

    /**
     * Get version name of the game center application.
     *
     * @return Version name of the game center application.
     */
    public static String getMainAppVersion() {
        PackageInfo packageInfo = AppUtils.getPackageInfo("com.m4399.gamecenter");
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    /**
     * Whether or not running in the foreground.
     *
     * @return Is running in the foreground or not.
     */
    public static boolean isForeground() {
        int importance = getProcessImportance();

        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    /**
     * Get the package information of target application.
     *
     * @param appPackage Package of target application.
     * @return The {@link PackageInfo} of the target application.
     */
    public static PackageInfo getPackageInfo(String appPackage) {
        try {
            PackageManager pm = AppContext.getContext().getPackageManager();
            return pm.getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package '%s' not found, %s", appPackage, e.getMessage());
        }

        return null;
    }

    /**
     * Whether target application exists, and the version code bigger than expected version code
     * in the device or not.
     *
     * @param appPackage          Package name of target application.
     * @param expectedVersionCode Expected minimum version code.
     * @return Has available target application or not.
     */
    public static boolean isVersionAtLeast(String appPackage, int expectedVersionCode) {
        PackageInfo info = getPackageInfo(appPackage);

        return info != null && info.versionCode >= expectedVersionCode;
    }

    /**
     * Launch a target application by it's package name.
     *
     * @param ctx        Context of caller.
     * @param appPackage Package name of target application.
     * @return Launch successfully or not.
     */
    public static boolean launchApp(Context ctx, String appPackage) {
        PackageManager pm = ctx.getPackageManager();
        Intent sin = pm.getLaunchIntentForPackage(appPackage);

        if (sin != null) {
            try {
                sin.setPackage(null);
                if (!(ctx instanceof Activity)) {
                    sin.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                ctx.startActivity(sin);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The importance of process which current application is running in.
     *
     * @return The importance of current process.
     */
    private static int getProcessImportance() {
        try {
            ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                if (appProcesses != null && appProcesses.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.processName.equals(AppContext.getContext().getPackageName())) {
                            return appProcess.importance;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        return 0;
    }
}
