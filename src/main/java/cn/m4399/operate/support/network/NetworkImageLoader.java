/*
 * Volley ImageLoader that is set up by a caching mode and used as a per-load builder. Setters
 * record the url, placeholder ids, headers and drawable transformers, then applyTo hands them to a
 * NetworkImageView, which passes this loader on to Volley. The mode chooses both the in-memory
 * cache given to the superclass and whether each ImageRequest may use Volley's request cache. The
 * overridden makeImageRequest attaches the stored headers to every request. Loaders use
 * NetworkConfig.requestQueue, which only NetworkConfig.init sets, so init has to run before
 * create.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class NetworkImageLoader extends ImageLoader {
    /**
     * Image caching mode.
     */
    public static final int MODE_NO_CACHE = 0;
    /**
     * Mode 0 caches nowhere, 1 uses only Volley's request cache, 2 only the in-memory LRU, and 3
     * both; create and makeImageRequest read the mode.
     */
    public static final int MODE_CACHE_IN_REQUEST = 1;
    public static final int MODE_MEMORY = 2;
    public static final int MODE_MEMORY_AND_REQUEST = 3;

    /**
     * Created lazily by getInstance in MODE_MEMORY; builder state set on it is shared by every
     * caller of getInstance.
     */
    static NetworkImageLoader instance;

    private int mode;
    private String url;
    private int errorImageResId;
    private int defaultImageResId;
    private DrawableTransformer[] processors;
    private Map<String, String> headers;

    private NetworkImageLoader(RequestQueue queue, BitmapCache cache) {
        super(queue, cache);
    }

    public static NetworkImageLoader create(int mode) {
        BitmapCache cache;
        // Modes 0 and 1 get NoOpImageCache, so memory lookups always miss; any other value,
        // unknown ones included, gets the 8 MB LRU cache.
        if (mode == MODE_NO_CACHE || mode == MODE_CACHE_IN_REQUEST) {
            cache = new NoOpImageCache();
        } else {
            cache = new LruImageCache();
        }

        NetworkImageLoader loader = new NetworkImageLoader(NetworkConfig.requestQueue, cache);
        loader.mode = mode;
        return loader;
    }

    public static NetworkImageLoader getInstance() {
        if (instance == null) {
            instance = NetworkImageLoader.create(MODE_MEMORY);
        }

        return instance;
    }

    public NetworkImageLoader setUrl(String url) {
        this.url = url;
        return this;
    }

    public NetworkImageLoader setDefaultImageResId(int emptyImageResId) {
        this.defaultImageResId = emptyImageResId;
        return this;
    }

    public NetworkImageLoader setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
        return this;
    }

    public NetworkImageLoader addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
        return this;
    }

    public NetworkImageLoader setProcessors(DrawableTransformer... processors) {
        this.processors = processors;
        return this;
    }

    public void applyTo(NetworkImageView imageView) {
        // Zero means unset, so the view keeps its own placeholder ids.
        if (defaultImageResId != 0) {
            imageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            imageView.setErrorImageResId(errorImageResId);
        }
        imageView.loadImage(url, this, processors);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            final String cacheKey) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Both listeners report under cacheKey, which the superclass uses to find the
                // views waiting for this image.
                onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };

        // RGB_565 stores 2 bytes per pixel with no alpha channel, so transparency in the source
        // image is lost.
        Request<Bitmap> request = new ImageRequest(requestUrl, listener, maxWidth, maxHeight
                , scaleType, Bitmap.Config.RGB_565, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Returns a fresh copy of the loader's headers, or an empty map when none were
                // added.
                if (headers != null) {
                    return new HashMap<>(headers);
                } else {
                    return new HashMap<>();
                }
            }
        };
        // Only modes 1 and 3 let Volley cache the response.
        request.setShouldCache(mode == MODE_CACHE_IN_REQUEST ||
                mode == MODE_MEMORY_AND_REQUEST);
        return request;
    }

    public interface BitmapCache extends ImageCache {

    }

    static class LruImageCache extends LruCache<String, Bitmap> implements BitmapCache {
        /**
         * Capacity is counted in bytes because sizeOf measures each bitmap in bytes.
         */
        private static final int CACHE_SIZE = 8 * 1024 * 1024; // 8 MB

        LruImageCache() {
            super(CACHE_SIZE);
        }

        /**
         * Measure the bytes the bitmap occupies.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // E.g. a 100x100 RGB_565 bitmap has 200 bytes per row and counts as 20,000 bytes, so
            // about 419 such bitmaps fit in 8 MB.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
        }
    }

    static class NoOpImageCache implements BitmapCache {

        @Override
        public Bitmap getBitmap(String key) {
            // Always a miss, so in modes 0 and 1 every load goes through the request queue.
            return null;
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {

        }
    }

    /**
     * Process origin drawable, such as round corner, or others.
     */
    public interface DrawableTransformer {
        Drawable transform(BitmapDrawable origin);
    }
}
