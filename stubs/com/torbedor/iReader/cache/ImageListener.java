// Stand-in for the host's image cache listener.
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

public interface ImageListener {
    void onResponse(ImageContainer response, boolean isImmediate);

    void onErrorResponse(ErrorVolley errorVolley);
}
