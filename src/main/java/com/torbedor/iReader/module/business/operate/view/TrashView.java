/*
 * A full-size RelativeLayout layer holding one trash icon pinned bottom-centre. The float view's
 * touch events are passed to onTouchFloatView, which shows the icon on the first move and fades it
 * out on release. Both steps are reported to an optional listener. isTrashShown links the two, so
 * each drag opens and closes once, and getWindowDrawingRect lets callers hit-test the icon in this
 * layer's coordinates.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 全屏的垃圾桶图层：悬浮按钮和菜单都放在其中，拖动悬浮按钮时在底部显示垃圾桶
 */
public class TrashView extends RelativeLayout {

    public static final int ANIMATION_TYPE_OPEN = 1;
    public static final int ANIMATION_TYPE_CLOSE = 2;
    private static final int TRASH_ICON_SIZE = 56;
    private static final int TRASH_ICON_MARGIN_BOTTOM = 40;
    private static final float SCALE_TRASH_ICON = 1.3f;
    private static final long ANIMATION_DURATION = 150;

    private ImageView mTrashIcon;
    private OnTrashAnimationListener mOnTrashAnimationListener;
    /**
     * True from the first ACTION_MOVE of a drag until its ACTION_UP or ACTION_CANCEL; a tap
     * without a move never sets it, so its release does nothing.
     */
    private boolean isTrashShown;

    public interface OnTrashAnimationListener {
        void onTrashAnimationStarted(int animationType);

        void onTrashAnimationEnd(int animationType);
    }

    public TrashView(Context context) {
        super(context);
        int size = dpToPx(context, TRASH_ICON_SIZE);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        params.bottomMargin = dpToPx(context, TRASH_ICON_MARGIN_BOTTOM);
        mTrashIcon = new ImageView(context);
        // INVISIBLE keeps the icon laid out, so its rect is known before the first drag.
        mTrashIcon.setVisibility(INVISIBLE);
        addView(mTrashIcon, params);
    }

    public void setOnTrashAnimationListener(OnTrashAnimationListener listener) {
        mOnTrashAnimationListener = listener;
    }

    public void setActionTrashIconImage(int resId) {
        mTrashIcon.setImageResource(resId);
    }

    public void setScaleTrashIcon(boolean isScale) {
        float scale = isScale ? SCALE_TRASH_ICON : 1f;
        mTrashIcon.setScaleX(scale);
        mTrashIcon.setScaleY(scale);
    }

    /**
     * 悬浮按钮的触摸事件：移动时显示垃圾桶，抬起或取消时隐藏并通知动画结束
     */
    public void onTouchFloatView(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE && !isTrashShown) {
            isTrashShown = true;
            // Stops a fade still running from the last drag; a cancelled ViewPropertyAnimator
            // skips its end action, so that fade cannot hide the icon again or send a stale close
            // callback.
            mTrashIcon.animate().cancel();
            mTrashIcon.setAlpha(1f);
            mTrashIcon.setVisibility(VISIBLE);
            if (mOnTrashAnimationListener != null) {
                mOnTrashAnimationListener.onTrashAnimationStarted(ANIMATION_TYPE_OPEN);
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isTrashShown) {
            isTrashShown = false;
            mTrashIcon.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mTrashIcon.setVisibility(INVISIBLE);
                    // The drag-time enlargement is undone only after the fade, so the icon does
                    // not visibly shrink while fading out.
                    setScaleTrashIcon(false);
                    if (mOnTrashAnimationListener != null) {
                        mOnTrashAnimationListener.onTrashAnimationEnd(ANIMATION_TYPE_CLOSE);
                    }
                }
            });
        }
    }

    /**
     * 垃圾桶图标的区域，与悬浮按钮的坐标同为本图层内的坐标
     */
    public void getWindowDrawingRect(Rect res) {
        // Layout bounds ignore scaleX and scaleY, so the 1.3x enlarged icon still reports its
        // unscaled rect.
        res.set(mTrashIcon.getLeft(), mTrashIcon.getTop(), mTrashIcon.getRight(), mTrashIcon.getBottom());
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds to nearest: 56 dp at density 1.3 is 72.8, plus 0.5 is 73.3, truncated to 73 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
