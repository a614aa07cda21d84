/*
 * Drives one-time SDK start-up as a chain of asynchronous steps. init guards against repeat calls,
 * and doInit sets up app-wide configuration and the native library, then loads the remote config.
 * After that, the upgrade check, an optional maintenance dialog, the purchase check and the login
 * check run in turn. A static state field moves from idle to initializing to initialized. Each
 * step continues the chain from a callback or a dialog dismissal, so a step that never calls back
 * stops the sequence.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cn.m4399.operate.account.LoginPopup;
import cn.m4399.operate.flavor.pad.CheckActions;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.upgrade.UpgradeController;

public class SdkInitializer {

    /**
     * disableHiddenApiWarning acts only when SdkInfo.sdkInt exceeds this value, so from level 28
     * upward.
     */
    private static final int HIDDEN_API_SDK_LEVEL = 27;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;
    protected static int state = STATE_IDLE;

    static {
        AppContext.log(ActivityStack.packageName, "release");
    }

    /**
     * Shared by the upgrade callback and its dismiss listener. When maintenance is enabled and its
     * state is set, start-up continues only after the maintenance dialog is dismissed; otherwise
     * it continues at once.
     */
    static void showUpgradeOrProceed(final Activity activity, final ConfigModel configModel) {
        final ConfigModel.MaintainConfig maintain = configModel.maintain;
        if (maintain.enabled && maintain.state) {
            final MaintainDialog dlg = new MaintainDialog(activity, maintain.url, maintain.title,
                    maintain.cancelable);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    onInitComplete(activity);
                }
            });
            dlg.show();
        } else {
            onInitComplete(activity);
        }
    }

    /**
     * With updates disabled, the upgrade check is skipped and the chain goes straight to the
     * maintenance step.
     */
    private static void checkUpgrade(final Activity activity, final ConfigModel configModel) {
        if (configModel.update.enabled) {
            UpgradeController.checkUpgrade(new UpgradeCheckCallback(activity, configModel));
        } else {
            showUpgradeOrProceed(activity, configModel);
        }
    }

    private static void onInitComplete(final Activity activity) {
        // Runs once checkPurchase reports back, whatever its result, since the response is never
        // inspected.
        CheckActions.checkPurchase(activity, new Callback<Void>() {
            @Override
            public void onResult(final Response2<Void> response) {
                checkLoginState(activity);
                ActivityStack stack = ActivityStack.getInstance();

                new PostLoginTasks().run();

                new ScreenshotShareHelper().registerScreenshotObserver(activity);

                // Recharge data is reset only when the loaded config has payment enabled.
                if (stack.getConfig().pay.enabled) {
                    RechargeManager.getInstance().resetRechargeData();
                }
            }
        });
    }

    /**
     * Notifies the global listener at most once. After the first call the state is initialized
     * whether success was true or false, so later init calls are refused.
     */
    public static void notifyInitFinished(boolean success, User user) {
        if (isInitialized()) {
            return;
        }

        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(success, user);
        state = STATE_INITIALIZED;
    }

    public static boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    private static void doInit(final Activity activity, final OperateConfig config) {
        final ActivityStack stack = ActivityStack.getInstance();

        // Init global configuration of app.
        AppContext.TransitionConfig option = new AppContext.TransitionConfig(
                activity.getApplicationContext());
        option.setAppId(config.getGameKey())
                .setSdkName(ActivityStack.packageName)
                .setSdkFlavor(ResUtils.formatString(ResUtils.getString("m4399_ope_init_prompt_sdk_name")))
                .setSdkVersion(ActivityStack.getVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .setUserAgent(buildUserAgent(activity))
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setEnterAnim(ResUtils.getAnimRes("m4399_ope_support_slide_in_right"))
                .setExitAnim(ResUtils.getAnimRes("m4399_ope_support_slide_out_left"))
                .setPopEnterAnim(ResUtils.getAnimRes("m4399_ope_support_slide_in_left"))
                .setPopExitAnim(ResUtils.getAnimRes("m4399_ope_support_slide_out_right"))
                .setWindowAnimations(ResUtils.getStyleRes("m4399.Anim.Slide"))
                .setForceUpdate(config.compatNotch())
                .setUploadCrash(true);
        AppContext.init(option);

        new DebugLogSetup().apply(activity, config.isDebugEnabled());
        disableHiddenApiWarning();

        // Without the native library, initialization ends here with a failure notice and an empty
        // User.
        if (!loadNativeLibrary()) {
            notifyInitFinished(false, new User());
            return;
        }

        stack.init(activity, new Callback<Void>() {
            @Override
            public void onResult(final Response2<Void> response) {
                // A failed config load shows a toast, reports failure and exits the app through
                // the stack's current activity.
                if (!response.isSuccess()) {
                    Toaster2.show(ResUtils.getString("m4399_ope_init_config_error"));
                    notifyInitFinished(false, new User());
                    AppUtils.exitApp(stack.getActivity());
                } else {
                    checkUpgrade(activity, ActivityStack.getInstance().getConfig());
                }
            }
        });
    }

    public static void init(final Activity activity, final OperateConfig config) {
        if (state == STATE_INITIALIZING) {
            Logger.printObject(ActivityStack.packageName + " is initializing, refuse this time!!!");
            return;
        }

        if (state == STATE_INITIALIZED) {
            Logger.printObject(
                    ActivityStack.packageName + " had initialized successfully already!!!");
            return;
        }

        // The state is set before doInit runs, so a second init during the asynchronous steps is
        // refused.
        state = STATE_INITIALIZING;
        doInit(activity, config);
    }

    /**
     * Appends the server environment stored in default preferences. A value of 1 adds the Test
     * suffix and 2 adds the Lct suffix; 0 or any other value leaves the base agent unchanged.
     */
    private static String buildUserAgent(final Activity activity) {
        String agent = "exampleandroid exampleOperateSDK";
        int serverEnv = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("server_environment_key", 0);
        if (serverEnv == 1) {
            agent += " Environment:Test";
        } else if (serverEnv == 2) {
            agent += " Environment:Lct";
        }

        return agent;
    }

    /**
     * Suppresses the warning dialog about non-SDK interface use on Android 9.0 and above by
     * marking it as already shown in the current ActivityThread.
     */
    @SuppressLint("PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi")
    private static void disableHiddenApiWarning() {
        try {
            // Sets the current ActivityThread's mHiddenApiWarningShown flag to true through
            // reflection; any failure on the way is swallowed, so start-up continues.
            if (SdkInfo.sdkInt > HIDDEN_API_SDK_LEVEL) {
                Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
                Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);

                Class<?> cls = Class.forName("android.app.ActivityThread");

                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                Object activityThread = declaredMethod.invoke(null);

                // Get hidden property
                Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean loadNativeLibrary() {
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it must be caught explicitly
            // for a missing library to return false.
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void checkLoginState(final Activity activity) {
        final ActivityStack stack = ActivityStack.getInstance();

        // Login is attempted only after activation calls back. When the resulting user is not
        // logged in, failure is reported and the login popup is shown.
        SdkEntry.getInstance().activate(activity, new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response) {
                stack.login(activity, new Callback<UserInfo>() {
                    @Override
                    public void onResult(Response2<UserInfo> response) {
                        if (!response.getData().isLoggedIn()) {
                            notifyInitFinished(false, new User());
                            LoginPopup.showLoginPopup(activity);
                        }
                    }
                });
            }
        });
    }

}
