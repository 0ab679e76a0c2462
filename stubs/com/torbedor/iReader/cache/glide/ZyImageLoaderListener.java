// Stand-in for the host's image loader listener.
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ZyImageLoaderListener {
    void onResponse(Bitmap response, String url, boolean isCache);

    void onError(Exception exception, String url, Drawable errorDrawable);
}
