// Stand-in for the host's image cache result.
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

public class ImageContainer {
    private final Bitmap mBitmap;

    ImageContainer(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
