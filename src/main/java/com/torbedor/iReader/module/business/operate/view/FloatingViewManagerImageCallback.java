/*
 * Image-load callback that puts a loaded bitmap on the float view held by a FloatingViewManager
 * and logs load errors.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.module.ImageLoader;
import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.module.business.R;

class FloatingViewManagerImageCallback implements ImageLoader.ImageLoadCallback {

    final FloatingViewManager floatingViewManager;

    FloatingViewManagerImageCallback(FloatingViewManager floatingViewManager) {
        this.floatingViewManager = floatingViewManager;
    }

    @Override
    public void onSuccess(Bitmap bitmap, String url, boolean isCache) {
        // The bitmap is applied only if it is not recycled, the float view exists and its
        // bitmap_str_key tag equals the loaded URL, so a late result for a different image is
        // dropped.
        if (!ModuleUtils.isRecycle(bitmap) && floatingViewManager.mFloatView != null && url.equals(floatingViewManager.mFloatView.getTag(R.id.bitmap_str_key))) {
            floatingViewManager.mFloatView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onError(Exception e, String url, Drawable errorDrawable) {
        if (e != null) {
            LOG.i(e.toString());
        }
    }
}
