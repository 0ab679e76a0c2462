/*
 * Horizontal row of floating buttons, one per ReadingPendant, that expands and collapses with a
 * staggered reveal. setData rebuilds the children from the list; each button starts invisible and
 * loads its icon asynchronously. open and close then post one show or hide per visible button at
 * 50 ms steps through a shared Handler, in an order set by the animation mode. While a toggle
 * runs, isInClickable blocks item clicks; a final delayed task flips mMenuOpened, re-enables
 * clicks and notifies the OnMenuToggleListener.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.module.ImageLoader;
import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.business.operate.data.ReadingPendant;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.module.business.R;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu extends LinearLayout implements View.OnClickListener {

    private static final int PADDING_FLOATING_ACTION_BUTTON = 7;
    private static final int FLOATING_ACTION_BUTTON_WIDTH = 54;
    private static final int FLOATING_ACTION_BUTTON_HEIGHT = 54;
    private static final int ANIMATION_DELAY_PER_ITEM = 50;

    /**
     * In the two SHOW_LEFT modes buttons are inserted at index 0 and revealed from child 0 upward;
     * in the SHOW_RIGHT modes they are appended and revealed from the last child down. HIDE_LEFT
     * hides from child 0 upward and HIDE_RIGHT from the last child down.
     */
    public static final int ANIMATION_MODE_SHOW_LEFT_HIDE_LEFT = 0;
    public static final int ANIMATION_MODE_SHOW_LEFT_HIDE_RIGHT = 1;
    public static final int ANIMATION_MODE_SHOW_RIGHT_HIDE_LEFT = 2;
    public static final int ANIMATION_MODE_SHOW_RIGHT_HIDE_RIGHT = 3;

    private int mAnimationMode;
    private Handler mHandler;
    public List<ReadingPendant> mList;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Opened state as callers see it; it changes only when the delayed task posted by open or
     * close runs, not when the call is made.
     */
    boolean mMenuOpened;
    OnMenuToggleListener mToggleListener;
    /**
     * Cleared for the length of an open or close animation; isClickable requires both this flag
     * and the externally set one.
     */
    boolean isInClickable = true;
    private boolean isClickable = true;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mHandler = new Handler();
        mAnimationMode = ANIMATION_MODE_SHOW_LEFT_HIDE_RIGHT;   //初始化为向左展开
        mList = new ArrayList<>();
    }

    public boolean isOpened() {
        return mMenuOpened;
    }

    public void setAnimationMode(int mode) {
        mAnimationMode = mode;
    }

    public int getAnimationMode() {
        return mAnimationMode;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        mToggleListener = listener;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the local flag is stored, and LinearLayout's own clickable state is left alone;
        // onClick consults isClickable instead.
        isClickable = clickable;
    }

    @Override
    public boolean isClickable() {
        return isClickable && isInClickable;
    }

    public void open() {
        if (!isOpened()) {
            isInClickable = false;
            int childCount = getChildCount();
            int count = 0;
            int delay = 0;
            // Each visible FloatingActionButton gets a reveal delay 50 ms larger than the previous
            // one. Other children and GONE buttons are skipped and do not advance the delay.
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(
                        getAnimationMode() == ANIMATION_MODE_SHOW_LEFT_HIDE_LEFT || getAnimationMode() == ANIMATION_MODE_SHOW_LEFT_HIDE_RIGHT ?
                                i : getAnimationMode() == ANIMATION_MODE_SHOW_RIGHT_HIDE_LEFT || getAnimationMode() == ANIMATION_MODE_SHOW_RIGHT_HIDE_RIGHT ?
                                childCount - 1 - i : 0);
                if (view instanceof FloatingActionButton && view.getVisibility() != View.GONE) {
                    count++;
                    showFloatingActionButtonDelayed((FloatingActionButton) view, delay);
                    delay += ANIMATION_DELAY_PER_ITEM;
                }
            }

            // Runs one step after the last reveal: with 3 visible buttons, reveals fire at 0, 50
            // and 100 ms and this task at (3+1)*50 = 200 ms. With no buttons it still runs at 50
            // ms and marks the menu open.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mToggleListener != null) {
                        mToggleListener.onMenuToggle(true);
                    }
                    isInClickable = true;
                    mMenuOpened = true;
                }
            }, (count + 1) * ANIMATION_DELAY_PER_ITEM);
        }
    }

    public void close() {
        if (isOpened()) {
            isInClickable = false;
            int childCount = getChildCount();
            int count = 0;
            int delay = 0;
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(
                        getAnimationMode() == ANIMATION_MODE_SHOW_LEFT_HIDE_LEFT || getAnimationMode() == ANIMATION_MODE_SHOW_RIGHT_HIDE_LEFT ?
                                i : getAnimationMode() == ANIMATION_MODE_SHOW_LEFT_HIDE_RIGHT || getAnimationMode() == ANIMATION_MODE_SHOW_RIGHT_HIDE_RIGHT ?
                                childCount - 1 - i : 0);
                if (view instanceof FloatingActionButton && view.getVisibility() != View.GONE) {
                    count++;
                    hideFloatingActionButtonDelayed((FloatingActionButton) view, delay);
                    delay += ANIMATION_DELAY_PER_ITEM;
                }
            }

            // Mirrors open: the state flips to closed and clicks come back 50 ms after the last
            // hide step.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mToggleListener != null) {
                        mToggleListener.onMenuToggle(false);
                    }
                    isInClickable = true;
                    mMenuOpened = false;
                }
            }, (count + 1) * ANIMATION_DELAY_PER_ITEM);
        }
    }

    public void setData(List<ReadingPendant> list) {
        // The list reference is kept as given and the children are rebuilt at once; a null or
        // empty list just clears the row.
        mList = list;
        notifyDataChanged();
    }

    @Override
    public void onClick(View view) {
        if (isClickable() && mOnItemClickListener != null) {
            // The cast holds for the buttons built in getFloatingActionButton, which register this
            // menu as their click listener; the tapped button's plain tag carries its
            // ReadingPendant.
            mOnItemClickListener.ItemClick((FloatingActionButton) view);
        }
    }

    private void notifyDataChanged() {
        removeAllViews();

        if (mList == null || mList.isEmpty()) {
            return;
        }
        for (int i = 0; i < mList.size(); i++) {
            ReadingPendant readingPendant = mList.get(i);
            View fab = getFloatingActionButton(readingPendant);
            // In the SHOW_LEFT modes each button goes in at index 0, so the row shows the list in
            // reverse with the last item first. In the SHOW_RIGHT modes buttons are appended in
            // list order.
            if (getAnimationMode() == ANIMATION_MODE_SHOW_LEFT_HIDE_LEFT || getAnimationMode() == ANIMATION_MODE_SHOW_LEFT_HIDE_RIGHT) {
                addView(fab, 0, getFloatingActionButtonParams());
            } else if (getAnimationMode() == ANIMATION_MODE_SHOW_RIGHT_HIDE_LEFT || getAnimationMode() == ANIMATION_MODE_SHOW_RIGHT_HIDE_RIGHT) {
                addView(fab, getFloatingActionButtonParams());
            }
        }
    }

    private void showFloatingActionButtonDelayed(final FloatingActionButton fab, int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.setVisibility(View.VISIBLE);
            }
        }, delay);

    }

    private void hideFloatingActionButtonDelayed(final FloatingActionButton fab, int delay) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                fab.hide();
                // Follows the button's own hide call; INVISIBLE keeps the button's slot in the row
                // so open can reveal it again.
                fab.setVisibility(View.INVISIBLE);
            }
        }, delay);
    }

    private View getFloatingActionButton(ReadingPendant readingPendantData) {
        final FloatingActionButton fab = new FloatingActionButton(getContext());
        // The default icon shows until the remote image arrives.
        fab.setImageResource(R.drawable.pendant_default_icon);

        //设置图片
        String iconUrl = readingPendantData.imageIcon;
        // The cache file name is the URL's hashCode appended to the cache directory. The same path
        // is stored under bitmap_str_key, so the callback applies a bitmap only when its key
        // matches this button's path.
        String bitmapFilePath = ProxyFactory.createProxy(MainProxy.class).getCacheDir() + iconUrl.hashCode();
        fab.setTag(R.id.bitmap_str_key, bitmapFilePath);
        VolleyLoader.getInstance().get(iconUrl,
                bitmapFilePath,
                new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap, String key, boolean isCache) {
                        if (!ModuleUtils.isRecycle(bitmap) && key.equals(fab.getTag(R.id.bitmap_str_key))) {
                            fab.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onError(Exception e, String key, Drawable errorDrawable) {
                        if (e != null) {
                            LOG.i(e.toString());
                        }
                    }
                });

        // Buttons start invisible and open makes them visible. The plain tag holds the
        // ReadingPendant for click handlers, apart from the keyed bitmap tag.
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(this);
        fab.setTag(readingPendantData);
        return fab;
    }

    private LayoutParams getFloatingActionButtonParams() {
        int height = dpToPx(getContext(), FLOATING_ACTION_BUTTON_HEIGHT);
        int width = dpToPx(getContext(), FLOATING_ACTION_BUTTON_WIDTH);
        int padding = dpToPx(getContext(), PADDING_FLOATING_ACTION_BUTTON);
        LayoutParams params = new LayoutParams(width, height);
        // Each button takes 54×54 dp plus 7 dp margins on both sides, for 68 dp of row width in
        // total.
        params.setMargins(padding, 0, padding, 0);
        return params;
    }

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean isOpen);
    }

    public interface OnItemClickListener {
        void ItemClick(FloatingActionButton item);
    }

    private int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5 + 0.5, which is 11 px.
        // Without a context, the dp value is returned unchanged.
        return context != null ? (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F) : dp;
    }
}
