/*
 * Fetches a server-defined action for a key, then carries it out when the host routes that same
 * key. requestEntry posts the device id and key, and on success stores the parsed ActionInfo in
 * the static currentAction. route compares the requested action with that key and hands the stored
 * type and arguments to dispatch. dispatch then launches an app intent, opens an in-app or
 * external link, offers an APK download, shows a popup or shows a toast. The static resultCode is
 * reset by route and overwritten by whichever branch runs, so route does nothing before a
 * successful requestEntry.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EntryActionRouter {
	private final static String ENTRY_URL = "https://m.sdk-api.example/openapiv2/enter-index.html";
	/**
	 * Last action fetched successfully; a failed request leaves it unchanged, so route may still
	 * act on an earlier action.
	 */
	private static ActionInfo currentAction;
	/**
	 * Outcome of the latest route call: 37 means nothing ran, and 31 to 36 name the branch that
	 * did. The nested fallback dispatch writes it too, so the innermost assignment wins.
	 */
	private static int resultCode;

	/**
	 * Popup dialog with message init from args.
	 *
	 * @param activity current context
	 * @param args  from server
	 */
	private static void showPopup(Activity activity, final JSONObject args) {
		showPopupDialog(activity, null, args);
	}

	/**
	 * Open HTML page in web view, config is args contained.
	 *
	 * @param activity current context
	 * @param args  from server
	 */
	private static void openInnerLink(Activity activity, final JSONObject args) {
		HtmlOrientation.openWithOrientation(activity,
		        args.optString("title"), args.optString("url"),
				args.optString("orientation")
		);
	}

	/**
	 * Open a confirm dialog.
	 * The button labelled with negative_text only dismisses the dialog.
	 * The button labelled with positive_text also starts the task if it is not null.
	 *
	 * @param activity current context
	 * @param task     task to start from the positive_text button, may be null
	 * @param args     from server
	 */
	private static void showPopupDialog(Activity activity, final DownloadTask task,
	                                   final JSONObject args) {
		new ConfirmDialog(activity,
		        new AbsDialog.DialogParams().setCancelable(
				        true).setTitle(args.optString("title")).setPositiveText(
		                args.optString("negative_text"),
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                            int which) {
						        dialog.dismiss();
					        }
				        }).setNegativeText(
		                args.optString("positive_text"),
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                            int which) {
						        dialog.dismiss();
						        if (task != null) {
							        task.start();
							        Toaster2.show(ResUtils.getString("m4399_download_toast_running"));
						        }
					        }
				        }),
		        Html.fromHtml(args.optString("prompt"))).show();
	}

	public static void requestEntry(String key, final OpeResultListener listener) {
		// Shown on the current activity and dismissed in the response callback on both success and
		// failure, before the listener is called.
		final Dialog dialog = ProgressDialog.showProgress(stack().getActivity(), ResUtils.getString("m4399_ope_loading"));
		Map<String, String> params = new HashMap<>();
		params.put("device", stack().getDeviceId());
		params.put("key", key);
		HttpRequest2.post().
		        setUrl(ENTRY_URL).
		        addBodyParams(params).
		        executeAsync(ActionInfo.class, new Callback<ActionInfo>() {
			        @Override
			        public void onResult(Response2<ActionInfo> response) {
				        dialog.dismiss();
				        // Listener code 0 means an action is stored for route; 3 means failure,
				        // with the server message toasted only when the response asks for it.
				        if (response.isSuccess()) {
					        currentAction = response.getData();
					        listener.onResult(0, response.getMessage());
				        } else {
					        if (response.shouldToast()) {
						        Toaster2.show(response.getMessage());
					        }
					        listener.onResult(3, response.getMessage());
				        }
			        }
		        });
	}

	/**
	 * Route a valid action.
	 *
	 * @param action       current action
	 * @param intentInput intent need to the invoker
	 * @return result code
	 */
	public static int route(String action, Intent intentInput) {
		// Reset on every call so a code from an earlier route cannot leak into this result.
		resultCode = 37;
		Intent intent = intentInput == null ? new Intent() : intentInput;
		// action must not be null; a key mismatch or no fetched action returns 37 with no side
		// effects.
		if (currentAction != null && action.equals(currentAction.key)) {
			return dispatch(intent, currentAction.actionType, currentAction.actionArgs);
		}
		return resultCode;
	}

	/**
	 * Each branch sets its result code and reports a matching stats event with the stored
	 * resultJson. app and box leave the code to startActivitySafely or to the fallback, and an
	 * unmatched type keeps 37.
	 */
	private static int dispatch(Intent intent, String actionType, JSONObject actionArgs) {
		Activity activity = stack().getActivity();
		String resultJson = currentAction.resultJson;
		switch (actionType) {
			case "app":
			case "box":
				buildIntent(intent, actionArgs);
				break;
			case "inner_link":
				resultCode = 32;
				openInnerLink(activity, actionArgs);
				StatsReporter.report(46, resultJson);
				break;
			case "outer_link":
				resultCode = 33;
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(actionArgs.optString("url")));
				activity.startActivity(intent);
				StatsReporter.report(47, resultJson);
				break;
			case "download":
				resultCode = 34;
				downloadApp(activity, actionArgs);
				StatsReporter.report(48, resultJson);
				break;
			case "popup":
				resultCode = 35;
				showPopup(activity, actionArgs);
				StatsReporter.report(49, resultJson);
				break;
			case "toast":
				resultCode = 36;
				Toaster2.show(actionArgs.optString("prompt"));
				StatsReporter.report(50, resultJson);
				break;
		}
		return resultCode;
	}

	/**
	 * Fills the intent from action, package, optional uri_data and extra, then starts it, or runs
	 * the fallback action when nothing can handle it.
	 */
	private static void buildIntent(Intent intent, JSONObject args) {
		intent.setAction(args.optString("action"));
		intent.setPackage(args.optString("package"));

		String uriData = args.optString("uri_data");
		if (!TextUtils.isEmpty(uriData)) {
			intent.setData(Uri.parse(uriData));
		}

		JSONObject extras = args.optJSONObject("extra");
		if (extras != null) {
			Iterator<String> ks = extras.keys();
			while (ks.hasNext()) {
				String k = ks.next();
				// uid and access_token are flags, not values: 1 copies the logged-in user's field
				// into the extra, and any other value adds nothing.
				if ("uid".equals(k)) {
					if (extras.optInt(k) == 1) {
						intent.putExtra("uid", stack().getUser().uid);
					}
				} else if ("access_token".equals(k)) {
					if (extras.optInt(k) == 1) {
						intent.putExtra("access_token", stack().getUser().accessToken);
					}
				} else if (extras.opt(k) instanceof Integer) {
					intent.putExtra(k, extras.optInt(k));
				} else if (extras.opt(k) instanceof Boolean) {
					intent.putExtra(k, extras.optBoolean(k));
				} else {
					intent.putExtra(k, extras.optString(k));
				}
			}
		}

		if (ActivityUtils.canHandle(intent)) {
			startActivitySafely(stack().getActivity(), intent);
		} else {
			Logger.warn("intent is not supported");
			// The fallback is tried once: a fallback intent that cannot be handled either ends here.
			if (args != currentAction.fallbackArgs) {
				// The fallback writes the shared resultCode, so the outer dispatch returns the
				// fallback branch's code, e.g. 33 for an outer_link fallback.
				dispatch(new Intent(), currentAction.fallbackType, currentAction.fallbackArgs);
			}
		}
	}

	/**
	 * Offers the APK at the args url unless ActivityUtils reports it installed; the download
	 * itself only starts from the confirm dialog's button.
	 */
	private static void downloadApp(final Activity activity, final JSONObject args) {
		if (ActivityUtils.isInstalled()) {
			Toaster2.show(ResUtils.getString("m4399_download_toast_install_already"));
		} else {
			ApkDownloader d = new ApkDownloader() {
				@Override
				protected void onTaskReady(DownloadTask task) {
					// The status is looked up again by url through taskFor rather than read from
					// the passed task.
					int st = ApkDownloader.taskFor(task.getUrl()).getStatus();
					switch (st) {
						case DownloadTask.STATUS_INSTALLED:
							Toaster2.show(ResUtils.getString("m4399_download_toast_install_already"));
							break;
						case DownloadManager.STATUS_RUNNING:
							Toaster2.show(ResUtils.getString("m4399_download_toast_running"));
							break;
						case DownloadManager.STATUS_SUCCESSFUL:
							if (AppUtils.installApk(task.getFilePath())) {
								Toaster2.show(ResUtils.getString("m4399_download_toast_success"));
							} else {
								Toaster2.show(ResUtils.getString("m4399_download_toast_open_file"));
							}
							break;
						// Any other status shows the confirm dialog, which gets the task so its
						// button can start it.
						default:
							showPopupDialog(activity, task, args);
							break;
					}
				}
			};

			// The outcome of resolving the url arrives in onTaskReady above.
			d.resolve(ApkDownloader.taskFor(args.optString("url")).getUrl());
		}
	}

	private static ActivityStack stack() {
		return ActivityStack.getInstance();
	}

	private static void startActivitySafely(Activity activity, Intent intent) {
		try {
			// An invalid activity only logs a warning and leaves resultCode as it was.
			if (ActivityUtils.isValid(activity)) {
				resultCode = 31;
				activity.startActivity(intent);
				AppContext.TransitionConfig trans = AppContext.getOptions();
				activity.overridePendingTransition(trans.enterAnim, trans.exitAnim);
				StatsReporter.report(45, currentAction.resultJson);
			} else {
				Logger.warn("use Intent Failed, activity un Valid");
			}
		} catch (Exception e) {
			e.printStackTrace();
			new EventTracker().setAction("operate.action.launch_app").putIntent(intent).putThrowable(e).putEntry(activity.getClass()
			        .getSimpleName()).report();
		}
	}

	/**
	 * Response model for the entry request, used by HttpRequest2 both as its success test and as
	 * its parser.
	 */
	private static class ActionInfo implements ResponseParser {

		String key;
		String actionType;
		String fallbackType;
		JSONObject actionArgs;
		JSONObject fallbackArgs;
		String resultJson;

		@Override
		public boolean isSuccess(int statusCode, JSONObject body) {
			// Success needs both a code of 200 and a non-null result field.
			return body.optInt("code") == 200 && !body.isNull("result");
		}

		@Override
		public void parseBody(JSONObject body) {
			// Wraps the body under a result key, e.g. {"key":"k"} becomes {"result":{"key":"k"}},
			// which each stats report sends.
			JSONObject result = new JSONObject();
			try {
				result.put("result", body);
			} catch (Exception e) {
				e.printStackTrace();
			}
			resultJson = result.toString();
			// Missing strings become empty, so an absent action_type matches no dispatch case;
			// missing argument objects become null.
			key = body.optString("key");
			actionType = body.optString("action_type");
			fallbackType = body.optString("fallback_type");
			actionArgs = body.optJSONObject("action_args");
			fallbackArgs = body.optJSONObject("fallback_args");
		}
	}
}
