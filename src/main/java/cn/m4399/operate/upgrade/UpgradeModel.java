/*
 * Holds an upgrade check result. parseBody copies the server's fields onto the inherited
 * UpgradeInfo fields, and isSuccess(int, JSONObject) accepts a body only with code 200 and a
 * non-empty result. After a successful check, prepareFiles inspects the download directory and
 * decides whether the upgrade uses a full APK (upgradeType 0) or a patch (1). It also sets which
 * path tempFilePath names and whether that file is already present. A .meta file beside the
 * downloads stores the digest of the file expected, so a leftover file for a different digest is
 * deleted.
 */
package cn.m4399.operate.upgrade;

import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;

import org.json.JSONObject;

/**
 * The result of checking update; when the request failed it holds only the code and message.
 */
public class UpgradeModel extends UpgradeInfo implements ResponseParser {

    /**
     * Valid only when the file exists, parses as a package, carries the expected versionCode and
     * matches apkMd5. Any failed check returns false.
     */
    boolean isApkValid(String tempApkPath) {
        File apk = new File(tempApkPath);
        if (apk.exists()) {
            PackageInfo archiveInfo = AppContext.getContext().getPackageManager().getPackageArchiveInfo(
                    tempApkPath, 0);
            if (archiveInfo != null && archiveInfo.versionCode == versionCode) {
                return Md5Util.verifyFileMd5(apk.getAbsolutePath(), apkMd5);
            }
        }
        return false;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    void useLocalApk() {
        haveLocalApk = true;
        // The path uses the last segment of apkPackage: with apkPackage sdk/game the file is
        // downloadDir/game.apk.
        tempFilePath = downloadDir + File.separator + localFileBaseName() + ".apk";
    }

    private String localFileBaseName() {
        // A null apkPackage gives null, which string concatenation in the path builders turns into
        // the text null.
        return apkPackage == null ? null : new File(apkPackage).getName();
    }

    String getSourceDir() {
        return this.sourceDir;
    }

    /**
     * These three split on gameBoxUpgrade and whether the game box is installed; isNotGameBox is
     * true exactly when the other two are both false.
     */
    boolean isGameBoxUpgradeNeeded() {
        return gameBoxUpgrade && !ActivityUtils.isGameBoxInstalled();
    }

    boolean isGameBoxInstalledUpgrade() {
        return gameBoxUpgrade && ActivityUtils.isGameBoxInstalled();
    }

    boolean isNotGameBox() {
        return !gameBoxUpgrade;
    }

    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    @NonNull
    @Override
    public String toString() {
        return "UpgradeModel{code=" + code +
                ", gameBoxUpgrade='" + gameBoxUpgrade + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxButtonVisibility +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }

    /**
     * The apk and the patch share one meta file, so it holds only the digest written by the last
     * prepareFiles run that changed it.
     */
    String getMetaPath() {
        return downloadDir + File.separator + localFileBaseName() + ".meta";
    }

    public boolean isSuccess() {
        return code == 200;
    }

    /**
     * Sets the readiness flag matching the current upgradeType, which isLocalPatchReady or
     * isLocalApkReady read back.
     */
    void markLocalFile() {
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    @Override
    public void parseBody(JSONObject json) {
        id = json.optString("id");
        versionName = json.optString("version");
        versionCode = json.optInt("versioncode");
        // The server sends seconds; multiplying by 1000 yields the milliseconds Date expects, so
        // 90 becomes 90000.
        dateline = json.optLong("dateline") * 1000;
        // A missing is_compel defaults to 1, so absent data forces the upgrade; only the exact
        // string 1 counts as compelled.
        isCompel = "1".equals(json.optString("is_compel", "1"));
        upgradeMsg = json.optString("applog");
        apkPackage = json.optString("packag");
        apkMd5 = json.optString("md5_file");
        apkSize = json.optString("size");
        apkSizeByte = json.optLong("size_byte");
        apkUrl = json.optString("downurl");
        patchUrl = json.optString("patch");
        patchSize = json.optString("patchSize");
        patchSizeByte = json.optLong("patchSizeByte");
        patchMd5 = json.optString("patchMd5");

        final JSONObject config = json.optJSONObject("config");
        // Without a config object, the alt url and both game box flags keep their current values.
        if (config == null) {
            return;
        }
        url = config.optString("alt_url");
        gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisibility = config.optInt("game_box_show", 0) == 1;
    }

    boolean isLocalPatchReady() {
        return haveLocalPatch;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * Copies the response's code and message onto this model, whether it was parsed or blank, and
     * returns it for chaining.
     */
    public UpgradeModel applyResult(Response2<?> result) {
        code = result.getCode();
        message = result.getMessage();
        return this;
    }

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        // code == 200, body under "result"
        return new OrderParser().addValue(200, "code")
                .addNotEmpty("result").check(body);
    }

    void prepareFiles(String dir) {
        downloadDir = dir;
        final String apkFile = dir + File.separator + localFileBaseName() + ".apk";
        final String patchFile = dir + File.separator + localFileBaseName() + ".apk.patch";
        haveLocalApk = isApkValid(apkFile);
        // A valid finished APK takes precedence and leaves the meta file untouched.
        if (haveLocalApk) {
            upgradeType = 0;
            tempFilePath = apkFile;
            return;
        }
        // Read before either branch can rewrite it, so the comparisons below use the digest saved
        // by an earlier run.
        String usedFileMeta = FileUtils.read(getMetaPath());
        // Patch upgrade when a patch url is given.
        if (!TextUtils.isEmpty(patchUrl)) {
            upgradeType = 1;
            // Validity is checked before the md5 comparison may delete the file; a patch removed
            // just below is then not ready.
            haveLocalPatch = Md5Util.verifyFileMd5(patchFile, patchMd5);
            // Remove the full apk; the patch is used instead.
            FileUtils.delete(apkFile);
            tempFilePath = patchFile;
            // If the patch file is inconsistent with hint, remove it.
            if (!patchMd5.equals(usedFileMeta)) {
                FileUtils.delete(patchFile);
                haveLocalPatch = false;
                // Save meta data for patch
                FileUtils.write(getMetaPath(), patchMd5);
            }
        } else {
            upgradeType = 0;
            FileUtils.delete(patchFile);
            tempFilePath = apkFile;
            // If the apk is inconsistent with hint, remove it.
            if (!apkMd5.equals(usedFileMeta)) {
                FileUtils.delete(apkFile);
                // Save meta data for apk
                FileUtils.write(getMetaPath(), apkMd5);
            }
        }
    }

    boolean isLocalApkReady() {
        return haveLocalApk;
    }
}
