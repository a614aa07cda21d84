package cn.m4399.operate;

/**
 * Data holder for one upgrade check. Fields are protected and filled by package code; this class
 * only exposes them through getters.
 */
public class UpgradeInfo {
    /** 走APK全量更新. Upgrade by whole apk.*/
    public static final int UPGRADE_TYPE_APK = 0;
    /** 走补丁更新. Upgrade by patch file.*/
    public static final int UPGRADE_TYPE_PATCH = 1;

    /** 当前已是最新,无需更新. The current version is the latest, no need to update.*/
    public static final int STATUS_UP_TO_DATE = 10501;
    /** 更新的接口禁用. The update service is disabled.*/
    public static final int STATUS_SERVICE_DISABLED = 610;
    /** 仅自动检测. Auto check only.*/
    public static final int STATUS_AUTO_CHECK_ONLY = 199;
    /** 有新包需要更新. The new version is detected.*/
    public static final int STATUS_NEED_UPGRADE = 200;

    // Common
    protected int code;
    /** The type for upgrading, 0 for whole apk, 1 for patch file.*/
    protected int upgradeType;
    /**
     * Read by upgradeMsg(). It is separate from message, which message() returns.
     */
    protected String upgradeMsg;

    // Options
    protected boolean isCompel;
    protected String url;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;

    // Upgrade action
    protected String updateTitle;
    protected String message;
    protected String apkSize;
    /**
     * The byte counts below are separate from the size strings, and upgradeSize() uses the byte
     * counts.
     */
    protected long apkSizeByte;
    protected String versionName;
    protected int versionCode;
    protected String apkUrl;
    protected String apkMd5;
    protected long patchSizeByte;
    protected String patchSize;
    protected String patchMd5;
    protected String patchUrl;
    protected String patchVersionName;

    // Checked information
    protected String id;
    protected long dateline;
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;

    // Downloaded information
    protected String tempFilePath;
    protected String apkPackage;
    protected String patchFileName;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    protected String patchTempPath;

    public String apkMd5() {
        return apkMd5;
    }

    public String apkSize() {
        return apkSize;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public int apkVersionCode() {
        return versionCode;
    }

    public String apkVersionName() {
        return versionName;
    }

    /**
     * Get the status code on upgrading.
     */
    public int code() {
        return code;
    }

    /**
     * Time of the check, in milliseconds.
     */
    public long dateline() {
        return dateline;
    }

    /**
     * Whether the game box button is visible.
     */
    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    /**
     * If it is compel upgrading.
     */
    public boolean isCompel() {
        return isCompel;
    }

    /**
     * Get message to show for users.
     */
    public String message() {
        return message;
    }

    /**
     * Get expected patch file md5.
     */
    public String patchMd5() {
        return patchMd5;
    }

    public String patchSize() {
        return patchSize;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    public String patchUrl() {
        return patchUrl;
    }

    /**
     * Get downloaded file's path.
     */
    public String tempFilePath() {
        return tempFilePath;
    }

    /**
     * 更新描述
     */
    public String upgradeMsg() {
        return upgradeMsg;
    }

    /**
     * The size in byte of the new version.
     */
    public float upgradeSize() {
        // Any type other than PATCH falls back to the apk size. Converting long to float loses
        // exactness above 2^24 bytes.
        return upgradeType == UPGRADE_TYPE_PATCH ? patchSizeByte : apkSizeByte;
    }

    /**
     * The type of upgrade, 0 whole apk, 1 patch file.
     */
    public int upgradeType() {
        return upgradeType;
    }

    /**
     * Get the url specified for users to download the file manually.
     */
    public String wapUrl() {
        return url;
    }

    /**
     * Whether the upgrade is done by the game box.
     */
    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    /**
     * True when either the apk or the patch has been downloaded.
     */
    public boolean havePreparedFile() {
        return haveLocalApk || haveLocalPatch;
    }
}
