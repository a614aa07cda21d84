/*
 * Adds file upload to the progress chrome client by launching a picker from a host HtmlFragment
 * and passing the pick back to the WebView. Lollipop and later use onShowFileChooser with a
 * multi-URI callback and request code 100; older versions use the openFileChooser overloads with a
 * single-URI callback and code 2. The fragment must forward its onActivityResult here, and each
 * stored callback is answered once and then cleared.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.app.HtmlFragment;

@Keep
public class FileChooseWebChromeClient extends AlWebView.ProgressChromeClient {
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private static final int REQUEST_SELECT_FILE = 100;

    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    /**
     * Restricts the intent to one file-explorer package for images under request code 100; any
     * launch exception returns false instead of propagating.
     */
    private boolean tryMiuiFileChooser(Intent intent) {
        boolean success = false;
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Branches on the device version, not the request code, so on Lollipop and later only the
        // multi-URI callback is answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
                // parseResult turns the result code and intent into the URI array, giving null on
                // cancel.
                uploadMessageArray.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessage != null) {
            Uri result = null;
            // A cancelled pick or missing intent sends null, which still ends the pending upload.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * 5.0++ 中新增的方法，5.0以下不会被调用。这是文件上传
     * 所调用的方法
     */
    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier request still waiting is answered with null before being replaced, so no
        // callback is left open.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        Intent intent = fileChooserParams.createIntent();

        try {
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Without a picker app the callback is dropped, and false tells the WebView no chooser
            // was shown.
            uploadMessageArray = null;

            Toaster2.showToast(ResUtils.string("m4399_webview_show_file_chooser_failed"));
            return false;
        }
        return true;
    }

    /**
     * Opens an image chooser for the single-file upload callback.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Request code 2 routes the pick to the single-URI branch of onActivityResult.
        htmlFragment.startActivityForResult(Intent.createChooser(intent, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Opens an image chooser for the single-file upload callback.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        htmlFragment.startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }

}
