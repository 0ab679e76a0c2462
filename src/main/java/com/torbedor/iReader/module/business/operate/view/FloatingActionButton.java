/*
 * An ImageView button that stretches its image to its bounds; hide() collapses it to zero scale
 * while its visibility stays unchanged.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * 挂件菜单中的按钮
 */
public class FloatingActionButton extends ImageView {

    public FloatingActionButton(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * 收起按钮，之后再设为可见时恢复原大小
     */
    public void hide() {
        setScaleX(0f);
        setScaleY(0f);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only VISIBLE restores scale 1, so a button collapsed with hide() and then set GONE stays
        // collapsed.
        if (visibility == View.VISIBLE) {
            setScaleX(1f);
            setScaleY(1f);
        }
        super.setVisibility(visibility);
    }
}
