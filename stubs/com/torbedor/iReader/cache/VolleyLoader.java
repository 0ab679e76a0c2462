// Stand-in for the host's image cache: really fetches the URL off the main thread, keeps the file
// under the given key path and the bitmap in memory, and answers on the main thread.
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.module.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VolleyLoader {
    private static final VolleyLoader INSTANCE = new VolleyLoader();
    private final Map<String, Bitmap> mMemory = new HashMap<>();
    private final ExecutorService mPool = Executors.newFixedThreadPool(3);

    public static VolleyLoader getInstance() {
        return INSTANCE;
    }

    public Bitmap get(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /** The bitmap in memory or in the key's file; null when neither holds it. */
    public synchronized Bitmap getCachedBitmap(String key) {
        Bitmap bitmap = mMemory.get(key);
        if ((bitmap == null || bitmap.isRecycled()) && key != null && new File(key).isFile()) {
            bitmap = BitmapFactory.decodeFile(key);
            if (bitmap != null) {
                mMemory.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public void get(String url, String key, final ImageListener listener) {
        load(url, key, new Result() {
            @Override
            public void done(Bitmap bitmap, boolean isCache, String error) {
                if (listener == null) {
                    return;
                }
                if (bitmap != null) {
                    listener.onResponse(new ImageContainer(bitmap), isCache);
                } else {
                    listener.onErrorResponse(new ErrorVolley(error));
                }
            }
        });
    }

    /** This form answers with the key, as its callers tag their views with it. */
    public void get(String url, final String key, final ImageLoader.ImageLoadCallback callback) {
        load(url, key, new Result() {
            @Override
            public void done(Bitmap bitmap, boolean isCache, String error) {
                if (callback == null) {
                    return;
                }
                if (bitmap != null) {
                    callback.onSuccess(bitmap, key, isCache);
                } else {
                    callback.onError(new ErrorVolley(error), key, null);
                }
            }
        });
    }

    private interface Result {
        void done(Bitmap bitmap, boolean isCache, String error);
    }

    private void load(final String url, final String key, final Result result) {
        final Handler main = new Handler(Looper.getMainLooper());
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                boolean isCache = false;
                String error = null;
                try {
                    bitmap = getCachedBitmap(key);
                    isCache = bitmap != null;
                    if (bitmap == null) {
                        if (TextUtils.isEmpty(url)) {
                            throw new IllegalArgumentException("url is empty");
                        }
                        File file = new File(key);
                        file.getParentFile().mkdirs();
                        InputStream in = new URL(url).openStream();
                        OutputStream out = new FileOutputStream(file);
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        out.close();
                        bitmap = getCachedBitmap(key);
                        if (bitmap == null) {
                            file.delete();
                            error = "not an image: " + url;
                        }
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final Bitmap answer = bitmap;
                final boolean cached = isCache;
                final String failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        result.done(answer, cached, failure);
                    }
                });
            }
        });
    }
}
