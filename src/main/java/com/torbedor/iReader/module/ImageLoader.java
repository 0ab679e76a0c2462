/*
 * Loads a bitmap for a URL and reports the result through ImageLoadCallback, on one of two paths
 * chosen on every call by ModuleUtils.isAbove790(). The newer path hands the URL to
 * PluginRely.loadImage. The older path first checks VolleyLoader's cache, keyed by a file path
 * derived from the URL, and fetches only on a miss. The ImageView overload wraps all this in a
 * callback that sets the bitmap and ignores errors.
 */
package com.torbedor.iReader.module;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;

public class ImageLoader {

	/**
	 * On error the view is left unchanged, and a bitmap that ModuleUtils.isRecycle flags is never
	 * set.
	 */
	public static void loadImageQuick(final String picUrl, final ImageView imageView) {
		loadImageQuick(picUrl, new ImageLoadCallback() {

			@Override
			public void onSuccess(Bitmap bitmap, String url, boolean isCache) {
				if (!ModuleUtils.isRecycle(bitmap)) {
					imageView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onError(Exception exception, String url, Drawable errorDrawable) {
			}
		});
	}

	public static void loadImageQuick(final String picUrl, final ImageLoadCallback imageLoadListener) {
		// A call made off the main thread returns at once and neither callback fires, so callers
		// must invoke this on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return;
		}
		if (ModuleUtils.isAbove790()) {
			if (!TextUtils.isEmpty(picUrl)) {
				// Also passes 0, 0 and RGB_565 to the host loader, and forwards the loader's
				// isCache flag unchanged.
				PluginRely.loadImage(picUrl, new ZyImageLoaderListener() {
					
					@Override
					public void onResponse(Bitmap response, String url, boolean isCache) {
						if (imageLoadListener != null) {
							imageLoadListener.onSuccess(response, url, isCache);
						}
					}
					
					@Override
					public void onError(Exception exception, String url, Drawable errorDrawable) {
						if (imageLoadListener != null) {
							imageLoadListener.onError(exception, url, errorDrawable);
						}
					}
				}, 0, 0, Bitmap.Config.RGB_565);
			} else if (imageLoadListener != null) {
				imageLoadListener.onError(new Exception("picUrl is empty"), picUrl, null);
			}
			return;
		}
		String filePath = PluginRely.getDownloadFullIconPathHashCode(picUrl);
		Bitmap bp = VolleyLoader.getInstance().getCachedBitmap(filePath);
		// A cache hit answers synchronously with isCache true; the network fetch below always
		// reports false.
		if (!ModuleUtils.isRecycle(bp)) {
			if (imageLoadListener != null) {
				imageLoadListener.onSuccess(bp, picUrl, true);
			}
		} else if (!TextUtils.isEmpty(picUrl)) {
			VolleyLoader.getInstance().get(picUrl, filePath, new ImageListener() {

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					if (imageLoadListener != null) {
						imageLoadListener.onSuccess(response.getBitmap(), picUrl, false);
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley errorVolley) {
					if (imageLoadListener != null) {
						imageLoadListener.onError(errorVolley, picUrl, null);
					}
				}
			});
		} else if (imageLoadListener != null) {
			// An empty URL reaches this branch only after a cache miss, and is reported as an
			// error with a null drawable.
			imageLoadListener.onError(new Exception("picUrl is empty"), picUrl, null);
		}

	}
	
	/**
	 * 图片加载监听回调接口
	 * 
	 */
	public static interface ImageLoadCallback {
		public void onSuccess(Bitmap bitmap, final String url, boolean isCache);
		public void onError(Exception exception, final String url, Drawable errorDrawable);
	}

}
