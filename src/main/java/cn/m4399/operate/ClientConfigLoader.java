/*
 * Supplies a client configuration through a callback from one of three sources: memory, a Base64
 * copy of the serialized object kept in SharedPreferences, or a remote GET request.
 * obtainInMemoryConfig and obtainCachedConfig both fall back to fetchRemote when their copy is
 * missing or not complete. A successful, complete remote result replaces the in-memory config and
 * is persisted, so later cached lookups can skip the network. An incomplete one is reported as
 * failure code 8 and stored nowhere. The request URL is built once and reused for the life of the
 * loader.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import cn.m4399.operate.support.network.HttpRequest2;

/**
 * 从远端下载并解析配置文件（client config）到内存和SharedPreferences，进而持久化。<br>
 */
class ClientConfigLoader {

    private static final String CONFIG_PATH = "user/sdk/android/v1.0/oneKey-config.html";
    /**
     * SharedPreferences key that persist writes and readPersisted reads; both go through the same
     * encoding.
     */
    private static final String CACHE_KEY = "persist_client_config";

    /**
     * Built lazily by buildConfigUrl, so the client id, package name and signature are fixed at
     * the first build.
     */
    private String configUrl;
    /**
     * Set only by a successful, complete remote fetch; it stays null until then.
     */
    private ClientConfig clientConfig;

    /**
     * 获取更新客户端配置文件
     *
     * @param callback 获取配置文件结果回调
     */
    private void fetchRemote(final Callback<ClientConfig> callback) {
        // The callback runs asynchronously and clientConfig is set inside it, so an
        // obtainInMemoryConfig call made before it returns still finds null and starts another
        // fetch.
        HttpRequest2
                .get()    // 获取配置文件
                .setUrl(buildConfigUrl())
                .executeAsync(ClientConfig.class, new Callback<ClientConfig>() {
                    @Override
                    public void onResult(Response2<ClientConfig> response) {
                        Logger.debug("****** 1.1.1 Init config callback: %s", response);
                        // 配置文件下载完成
                        Logger.verbose("====== 1.1.1 Init config callback: %s", response.isSuccess());
                        // A failed response goes to the caller unchanged, and both the in-memory
                        // and the persisted config stay as they were.
                        if (response.isSuccess()) {
                            // 服务器读取配置成功
                            ClientConfig config = response.getData();
                            // 验证配置是否有效
                            if (!config.isComplete()) {
                                // 配置无效
                                callback.onResult(new Response2<>(8,
                                        false,
                                        ResUtils.getString("m4399_login_error_config_miss")));
                                // Returning here keeps an incomplete config out of memory and
                                // preferences; the caller gets code 8 with a localized message
                                // instead of the server data.
                                return;
                            }

                            // 更新当前缓存配置并持久化
                            clientConfig = config;
                            persist(clientConfig);
                        }

                        // 将结果回调给调用方
                        callback.onResult(response);
                    }
                });
    }

    /**
     * @param callback 将内存中存储的配置信息进行回调
     */
    void obtainInMemoryConfig(Callback<ClientConfig> callback) {
        // 使用内部的配置文件
        if (clientConfig != null && clientConfig.isComplete()) {
            Logger.debug("****** 1.1.3 Use current client config: %s", clientConfig);
            Logger.info("====== 1.1.3 Use current client config");
            // The in-memory config is reported as success with code 0 and an empty message, and no
            // request is made.
            callback.onResult(new Response2<>(0, true, "", clientConfig));
        } else {
            // 内存配置无效，重新从远端获取
            fetchRemote(callback);
        }
    }


    /**
     * 构建获取客户端配置文件的url链接地址
     *
     * @return 客户端配置文件url访问地址
     */
    private String buildConfigUrl() {
        // Once cached, the URL ignores any later change of client id or package name.
        if (configUrl == null) {
            String clientId = ClientIdentity.instance().getClientId();
            // e.g. base URL +
            // "/user/sdk/android/v1.0/oneKey-config.html?clientId=<id>&packageName=<pkg>&sign=<signature
            // of id and package>".
            String url = SdkEnv.getBaseUrl()
                    + "/" + CONFIG_PATH
                    + "?clientId=" + clientId
                    + "&packageName=" + SdkEnv.getPackageName()
                    + "&sign=" + SdkEnv.sign(clientId, SdkEnv.getPackageName());
            configUrl = url;
        }

        return configUrl;
    }

    /**
     * Reads only the persisted copy, not clientConfig; only the remote fallback updates
     * clientConfig.
     */
    void obtainCachedConfig(final Callback<ClientConfig> callback) {
        ClientConfig config = readPersisted();
        // readPersisted never returns null. A missing or unreadable cache yields a default
        // ClientConfig, and isComplete then decides whether to fetch remotely.
        if (config.isComplete()) {
            Logger.debug("1.1.2 ****** Use cached client config: %s", config);
            Logger.info("1.1.2 ====== Use cached client config");
            callback.onResult(new Response2<>(0, true, "", config));
        } else {
            // 缓存配置无效，重新从远端获取
            fetchRemote(callback);
        }
    }


    /**
     * 存储配置文件
     *
     * @param config 需要存储的配置文件
     */
    private static void persist(ClientConfig config) {
        // Any failure in serializing or writing is printed and swallowed, which leaves the
        // previously stored value in place.
        try {
            // 1.写入文件流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            // 2.转换配置文件为字节流
            oos.writeObject(config);
            oos.close();
            // URL_SAFE with NO_WRAP must match the flags readPersisted decodes with, or the stored
            // text would not decode back to the same bytes.
            String strObj = new String(Base64.encode(baos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));

            // 3.存储配置文件数据
            prefs().edit()
                    .putString(CACHE_KEY, strObj)
                    .apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取配置文件
     *
     * @return 从SharedPreferences读取配置文件
     */
    private static ClientConfig readPersisted() {
        // Starting from a default instance means an empty key or any read error returns an empty
        // config rather than null.
        ClientConfig config = new ClientConfig();
        try {
            // 1.使用SharedPreferences读取配置文件内容
            final String strObj = prefs().getString(CACHE_KEY, "");

            if (TextUtils.isEmpty(strObj)) {
                return config;
            }
            // 2.读取配置文件
            byte[] bytes = Base64.decode(strObj.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            bais.close();
            ois.close();
            config = (ClientConfig) ois.readObject();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * 获取存储配置文件的SharedPreferences
     *
     * @return 持久存储配置文件类
     */
    private static SharedPreferences prefs() {
        // The preferences file name comes from the package string with dots replaced by
        // underscores, opened in MODE_PRIVATE.
        final String sdkBasePkgName = "cn.m4399.operate";
        final String depositeKey = sdkBasePkgName.replaceAll("\\.", "_");
        final Context context = AppContext.getContext();
        return context.getSharedPreferences(depositeKey, Context.MODE_PRIVATE);
    }
}
