/*
 * Sizes a relative layout to a 300 dp wide box whose height is 1.16 times its width, shrinking
 * both to 85% repeatedly until the box fits the size the parent offers.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 分屏相对布局
 */
public class RelativeCompatMultiWindow extends RelativeLayout {

	private static final int WIDTH_DEFAULT = 300;
	private static final double HW_RATIO = 1.16;
	private static final double PERCENT = 0.85;
	/**
	 * Size offered by the parent in the current measure pass, read by getWH.
	 */
	private int mW;
	private int mH;

	public RelativeCompatMultiWindow(Context context) {
		this(context, null);
	}

	public RelativeCompatMultiWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RelativeCompatMultiWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		mW = MeasureSpec.getSize(widthMeasureSpec);
		mH = MeasureSpec.getSize(heightMeasureSpec);
		int dpWidth = dpToPx(getContext(), WIDTH_DEFAULT);
		int dpHeight = (int) (dpWidth * HW_RATIO);
		int[] wh = getWH(dpWidth, dpHeight);
		// The parent's measure modes are kept and only the sizes are replaced.
		super.onMeasure(MeasureSpec.makeMeasureSpec(wh[0], modeWidth), MeasureSpec.makeMeasureSpec(wh[1], modeHeight));
	}

	private int[] getWH(int width, int height) {
		int[] wh = new int [2];
		// Example at density 1.0: 300 by 348 px in a 280 by 600 space shrinks once to 255 by 295,
		// which fits; a parent size of 0 in either direction stops the shrinking and keeps the
		// full box.
		if ((width <= mW && height <= mH) || mW <= 0 || mH <= 0) {
			wh[0] = width;
			wh[1] = height;
		} else {
			wh = getWH((int) (width * PERCENT), (int) (height * PERCENT));
		}
		return wh;
	}

	private static int dpToPx(Context context, int dp) {
		if (context != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			return (int) (dp * scale + 0.5F);
		} else {
			return dp;
		}
	}
}
