package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.AppContext;

/**
 * Render processed bitmap in which transformed from network.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    /**
     * Null until a loadImage call; while null, fetched bitmaps are shown unchanged.
     */
    private NetworkImageLoader.DrawableTransformer[] processors;

    public NetworkImageView(Context context) {
        super(context);
    }

    public void loadImage(String url, NetworkImageLoader.DrawableTransformer... processors) {
        // The transformers are stored before the URL goes to the loader, so a bitmap delivered
        // synchronously from cache sees them.
        this.processors = processors;
        super.setImageUrl(url, AppContext.getImageLoader());
    }

    // Transform bitmap to drawable and apply transformers when available.
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null && processors != null) {
            Drawable origin = null;
            for (NetworkImageLoader.DrawableTransformer transformer : processors) {
                // Each transformer gets a fresh drawable from the raw bitmap, so only the last
                // one's result is shown; transformers do not chain.
                origin = transformer.transform(new BitmapDrawable(bitmap));
            }
            // An empty array or a last transformer returning null falls back to the plain bitmap.
            if (origin != null) {
                super.setImageDrawable(origin);
                return;
            }
        }

        super.setImageBitmap(bitmap);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void loadImage(String url, NetworkImageLoader loader,
            NetworkImageLoader.DrawableTransformer... processors) {
        // Same store-before-set order as the public overload, with a caller-supplied loader.
        this.processors = processors;
        super.setImageUrl(url, loader);
    }

}
