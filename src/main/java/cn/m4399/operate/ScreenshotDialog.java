/*
 * Shows a screenshot preview in a dialog with share and cancel buttons. initViews decodes the file
 * at a reduced size into the preview and wires both buttons to close the dialog. Share sends the
 * image through a chooser, using the media store's content uri when contentUri finds one and the
 * file uri otherwise.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import cn.m4399.operate.support.app.AbsDialog;

/**
 * Shows the screenshot just taken and shares it through the system's share sheet.
 */
class ScreenshotDialog extends AbsDialog {
    private static final int MAX_PREVIEW_SIDE = 720;

    private final Activity activity;
    private final String path;

    ScreenshotDialog(Activity activity, String path) {
        super(activity, new AbsDialog.DialogParams()
                .setLayoutRes(ResUtils.layoutId("m4399_ope_screenshot_dialog"))
                .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium")));
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected void initViews() {
        applyWindowWidth();
        ImageView preview = (ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_screenshot"));
        // This first pass reads only the image size and allocates no pixels. An unreadable file
        // leaves both sizes at -1, so the loop below does not run.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 720 px. A 1080x2340 image goes 2340,
        // then 1170, then 585 at size 4, giving a preview near 270x585. Powers of two match how
        // BitmapFactory rounds the sample size.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_PREVIEW_SIDE) {
            options.inSampleSize *= 2;
        }
        preview.setImageBitmap(BitmapFactory.decodeFile(path, options));

        setClickListener(ResUtils.id("m4399_ope_id_tv_share"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, contentUri());
                // Lets the chosen app read the content uri without holding storage permission of
                // its own.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Toaster2.startActivity(activity, Intent.createChooser(send,
                        ResUtils.getString(ResUtils.stringId("m4399_ope_screenshot_share"))));
                dismiss();
            }
        });
        setClickListener(ResUtils.id("m4399_ope_id_tv_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The media store's uri of the file, which other apps may read; the file uri when the media
     * store does not know it.
     */
    private Uri contentUri() {
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // Finds the file by its path in the DATA column and takes the id of the first matching
            // row.
            cursor = activity.getContentResolver().query(table, new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // A failed query, such as a refused permission, is only logged and falls through to
            // the file uri.
            Logger.errorIfEnabled("Screenshot uri query failed: %s", e.getMessage());
        } finally {
            if (cursor != null) {
                // Closed on every path, including the early return above.
                cursor.close();
            }
        }
        return Uri.fromFile(new File(path));
    }
}
