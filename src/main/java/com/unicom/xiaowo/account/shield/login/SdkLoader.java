/*
 * Singleton that loads a dex into a class loader, initialises a class from it by reflection, and
 * gates token requests on that success. init must succeed before requestToken, or requestToken
 * reports 10021 at once. loadDex prefers a locally stored dex over the one in assets, saves its
 * bytes, builds a DexClassLoader from the saved path and deletes the saved file. invokeInit then
 * loads the class through DexFileHelper.getClassLoader and calls its getInstance and init with the
 * context, appid and appkey.
 */
package com.unicom.xiaowo.account.shield.login;

import android.content.Context;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.utils.ByteUtil;
import com.unicom.xiaowo.account.shield.utils.DexFileHelper;
import com.unicom.xiaowo.account.shield.utils.Logger;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class SdkLoader {

    /**
     * volatile so that double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SdkLoader instance;

    private boolean initialized = false;

    private SdkLoader() {
    }

    public static SdkLoader getInstance() {
        if (instance == null) {
            synchronized (SdkLoader.class) {
                if (instance == null) {
                    instance = new SdkLoader();
                }
            }
        }
        return instance;
    }

    private void invokeInit(Context context, String appid, String appkey) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The class name comes from a decoded byte array. The class must have a no-argument static
        // getInstance and an init taking Context, String and String.
        Class<?> sdkClass = DexFileHelper.getClassLoader().loadClass(new String(ByteUtil.decode("")));
        // The Class object is passed as receiver; reflection ignores the receiver for a static
        // method.
        Object sdkInstance = sdkClass.getMethod("getInstance").invoke(sdkClass);
        sdkClass.getMethod("init", Context.class, String.class, String.class).invoke(sdkInstance, context, appid, appkey);
    }

    public boolean init(Context context, String appid, String appkey) {
        try {
            // A failed load becomes an exception so both kinds of failure share the catch below
            // and return false.
            if (!loadDex(context)) {
                throw new Exception("");
            }
            invokeInit(context, appid, appkey);
            // Set only when loading and the reflective init both finished without throwing.
            initialized = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean loadDex(Context context) {
        InputStream is = null;
        try {
            is = DexFileHelper.openLocalDex(context);
            // Falls back to the asset copy only when no local dex stream is available.
            if (is == null) {
                is = DexFileHelper.openAssetDex(context);
            }
            if (is == null) {
                return false;
            }
            DexFileHelper.saveDex(context, DexFileHelper.readStream(is));
            DexClassLoader loader = DexFileHelper.createClassLoader(context, DexFileHelper.getDexPath(context));
            // 删除已加载的dex
            DexFileHelper.deleteDex(context);
            // Only the loader's null-ness is checked here; invokeInit gets its class loader from
            // DexFileHelper.getClassLoader, not from this local.
            if (loader != null) {
                return true;
            } else {
                Logger.log("sdk load fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes whichever stream was opened, on success and on failure
            // alike.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 开始免密登录
     *
     * @param timeout 超时时间，单位:毫秒
     */
    public void requestToken(final Context context, final int timeout, final int simId, final ResultListener resultListener) {
        // Without a successful init the 10021 result is sent on the caller's thread and no request
        // starts.
        if (!initialized) {
            sendResult(resultListener, 10021, "");
            return;
        }
        // A new AuthRequest per call gives each request its own key, timer and sender, so calls do
        // not share state.
        new AuthRequest().requestAuth(context, timeout, simId, new AuthRequest.Callback() {
            @Override
            public void onResult(String result) {
                // Runs on whichever thread finishes the AuthRequest, the timer or the token
                // callback; resultListener must not be null.
                resultListener.onResult(result);
            }
        });
    }

    /**
     * 设置是否开启日志输出
     */
    public void setLogEnabled(boolean log) {
        Logger.setEnabled(log);
    }

    /**
     * Builds the same JSON shape as ResultSender's failure output, so listeners parse one format.
     */
    private void sendResult(ResultListener listener, int resultCode, String resultMsg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("resultCode", resultCode);
            jsonObject.put("resultMsg", resultMsg);
            jsonObject.put("resultData", "");
            jsonObject.put("traceId", "");
            jsonObject.put("operatorType", "");
            listener.onResult(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getVersion() {
        return "";
    }
}
