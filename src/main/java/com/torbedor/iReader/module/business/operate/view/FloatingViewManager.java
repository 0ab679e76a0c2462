/*
 * Manages a draggable floating icon and its pop-out menu inside a full-screen TrashView, driven by
 * a list of ReadingPendant items. setData compares the new list's ids with the current ones. On a
 * change it picks a show type (none, one, many), preloads both images of each item and rebuilds
 * the icon; with one item a click goes to the outside click listener, with several it toggles the
 * menu. Opening runs in stages tracked by mShowMenuProcess: the icon slides fully into view, the
 * end of its position animation opens the menu beside it, and the menu toggle callback unlocks
 * clicks. Releasing the icon over the trash marks it finishing, and the trash animation end
 * dismisses it and hands the list to the dismiss listener. The icon's side and top are saved
 * whenever it is removed and reused when it is added again after a screen change.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.module.ImageLoader;
import com.torbedor.iReader.module.business.operate.data.ReadingPendant;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.module.business.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener of every icon it creates and as the trash view's animation
 * listener, so icon clicks and trash animations both route back into this object.
 */
public class FloatingViewManager implements View.OnClickListener, TrashView.OnTrashAnimationListener {

	public interface OnDismissListener {
		public void onDismiss(List<ReadingPendant> data);
	}

	public static final String TAG = "readingPendant";

	/**
	 * Share of the icon's width placed past the screen edge when it is docked; getFloatViewParams
	 * turns it into a negative margin.
	 */
	static final float FLOAT_VIEW_HIDE_PERCENTAGE = 0.4f;
	private static final int FLOAT_VIEW_HEIGHT = 60;
	private static final int FLOAT_VIEW_WIDTH = 60;
	private static final int PADDING_FLOAT_VIEW_MENU = 5;
	/**
	 * Id of the placeholder item used when several pendants are shown; addFloatView skips loading
	 * an item icon for it, leaving only the gift box image.
	 */
	private static final long DEFAULT_ID = -1001;
	/**
	 * Open stages: NORMAL when idle, FLOATVIEW_SHOW while the icon slides fully into view,
	 * FLOATINGACTIONMENU_SHOW while the menu opens; the menu toggle callback or the end of a hide
	 * animation returns it to NORMAL.
	 */
	private static final int PROCESS_SHOW_NORMAL = 0;
	private static final int PROCESS_SHOW_FLOATVIEW_SHOW = 1;
	private static final int PROCESS_SHOW_FLOATINGACTIONMENU_SHOW = 2;
	/**
	 * Close stages, set while the icon slides back to its docked spot and when the menu reports it
	 * has closed; showMenu refuses to start unless this is NORMAL.
	 */
	private static final int PROCESS_HIDE_NORMAL = 100;
	private static final int PROCESS_HIDE_FLOATVIEW_HIDE = 101;
	private static final int PROCESS_HIDE_FLOATINGACTIONMENU_HIDE = 102;
	/**
	 * Only the user type makes dismissFloatView(int) call the dismiss listener.
	 */
	private static final int TYPE_DISMISS_FLOAT_VIEW_BY_USER = 1;
	private static final int TYPE_DISMISS_FLOAT_VIEW_BY_SYS = 2;
	/**
	 * Chosen from the list size in notifyDataChange: null or empty gives NONE, one item ONE, more
	 * than one MANY.
	 */
	private static final int SHOW_TYPE_NONE = 1;
	private static final int SHOW_TYPE_ONE = 2;
	private static final int SHOW_TYPE_MANY = 3;

	TrashView mTrashView;
	FloatingActionMenu mFloatingActionMenu;
	FloatView mFloatView;
	View.OnClickListener mOnClickListener;
	List<ReadingPendant> mList;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; MOVE and UP events are handled
	 * only while it is true.
	 */
	boolean mIsMoveAccept;
	/**
	 * True from showMenu until closeMenu or removeFloatingActionMenu clears it; while true every
	 * touch on the icon is turned into a cancel, and the end of a position animation opens the
	 * menu instead of unlocking the icon.
	 */
	boolean isShowMenu;

	private Context mContext;
	private OnDismissListener mOnDismissListener;
	private Rect mFloatViewRect;
	private Rect mTrashViewRect;

	private int mCurrentShowType = SHOW_TYPE_NONE;
	MainProxy mMain;
	/**
	 * Item bound to the current icon, kept so onScreenChanged can rebuild the same icon; setData
	 * clears it before refreshUI picks a new one.
	 */
	private ReadingPendant mFloatViewData;
	int mShowMenuProcess = PROCESS_SHOW_NORMAL;
	int mHideMenuProcess = PROCESS_HIDE_NORMAL;
	/**
	 * One-shot flag read and cleared by getFloatViewParams to center the next icon vertically
	 * whatever top was saved.
	 */
	private boolean resetFloatViewPosition;
	private FloatViewPosition mFloatViewPosition = new FloatViewPosition();

	/**
	 * Outlives each icon instance: removeFloatView writes the side and top here and
	 * getFloatViewParams reads them back; the default is the right edge with a negative top, which
	 * means centered.
	 */
	private class FloatViewPosition {
		int mPosition = FloatView.POSITION_RIGHT_EDGE; // 目前位于左边(0)还是右边(1)
		int mTopMargin = -100; // 负如的话使用手机置中判定
	}
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// If a drag is in progress, the rewritten action reaches the UP/CANCEL branch below
			// and ends it.
			if (isShowMenu) {
				// 菜单显示时取消本次触摸
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
			final int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN || mIsMoveAccept) {
				int state = mFloatView.getState();
				if (MotionEvent.ACTION_DOWN == action) {
					mIsMoveAccept = true;
				} else if (MotionEvent.ACTION_MOVE == action) {
					// STATE_INTERSECTING is treated as already over the trash. The haptic pulse and
					// icon scale run only when that state changes, not on every MOVE.
					boolean intersecting = isIntersectWithTrash();
					boolean isMovingIntoTrash = state == FloatView.STATE_INTERSECTING;
					if (intersecting) {
						mFloatView.setStateIntersecting();
					}
					if (intersecting && !isMovingIntoTrash) {
						mFloatView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						mTrashView.setScaleTrashIcon(true);
					} else if (!intersecting && isMovingIntoTrash) {
						mFloatView.setStateNormal();
						mTrashView.setScaleTrashIcon(false);
					}
				} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
					mIsMoveAccept = false;
					boolean isMovingIntoTrash = state == FloatView.STATE_INTERSECTING;
					// Releasing over the trash marks the view as finishing. onTrashAnimationEnd
					// then sees STATE_FINISHING and dismisses the view.
					if (isMovingIntoTrash) {
						mFloatView.setStateFinishing();
						mTrashView.setScaleTrashIcon(false);
					}
				}
				// The trash view is passed every accepted event, rewritten cancels included.
				mTrashView.onTouchFloatView(event);
			}
			// Returning false leaves the event unconsumed, so the icon view's own touch handling
			// still receives it.
			return false;
		}
	};
	
	private FloatView.OnPositionAnimationListener mOnPositionAnimationListener = new FloatView.OnPositionAnimationListener() {
		
		@Override
		public void onAnimationStart(int position) {
			
		}
		
		@Override
		public void onAnimationEnd(int position) {
			// Runs after any position animation of the icon, including those started by
			// showGiftBox and hideGiftBox: while a menu is requested it opens at the icon's
			// current coordinates, otherwise the icon is unlocked and both stages return to idle.
			if (isShowMenu) {
				openFloatingActionMenu((int)mFloatView.getX(), (int)mFloatView.getY());
			} else {
				mFloatView.setDraggableAndClickable(true);
				mHideMenuProcess = PROCESS_HIDE_NORMAL;
				mShowMenuProcess = PROCESS_SHOW_NORMAL;
			}
		}
		
		@Override
		public void onAnimationCancel(int position) {
			
		}
	};


	/**
	 * The trash view fills rootContainer and is the parent of every icon and menu created later,
	 * so their margins and coordinates are relative to it.
	 */
	public FloatingViewManager(Context context, ViewGroup rootContainer) {
		mContext = context;
		mTrashView = new TrashView(context);
		mMain = ProxyFactory.createProxy(MainProxy.class);
		mTrashView.setOnTrashAnimationListener(this);
		mTrashView.setActionTrashIconImage(R.drawable.dustbin);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootContainer.addView(mTrashView, params);
		mTrashViewRect = new Rect();
		mFloatViewRect = new Rect();
	}

	public void showFloatView() {
		if (mFloatView != null) {
			mFloatView.setVisibility(View.VISIBLE);
		}
	}

	public void hideFloatView() {
		if (mFloatView != null) {
			mFloatView.setVisibility(View.GONE);
		}
	}

	/**
	 * Public dismissal counts as the user's, so the dismiss listener is given the current list.
	 */
	public void dismissFloatView() {
		dismissFloatView(TYPE_DISMISS_FLOAT_VIEW_BY_USER);
	}

	public boolean isHaveFloatView() {
		return mFloatView != null;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		mOnClickListener = clickListener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		this.mOnDismissListener = listener;
	}

	@Override
	public void onClick(View v) {
		// With SHOW_TYPE_NONE a click does nothing; with one item the outside listener receives
		// the icon, and with several the click toggles the menu.
		if (this.getShowType() == SHOW_TYPE_ONE) {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(mFloatView);
			}
		} else if (this.getShowType() == SHOW_TYPE_MANY) {
			if (isShowMenu) {
				closeMenu();
			} else {
				showMenu();
			}
		}
	}

	public FloatView getFloatView() {
		return mFloatView;
	}

	// 点击头像显示菜单入口
	public void showMenu() {
		// A request is ignored while a close is still running or the menu is already shown. Icon
		// and menu clicks stay locked until the menu toggle callback unlocks them after the open
		// finishes.
		if (mHideMenuProcess == PROCESS_HIDE_NORMAL && !isShowMenu) {
			isShowMenu = true;
			if (mFloatView != null) {
				mFloatView.setDraggableAndClickable(false);
			}
			if (mFloatingActionMenu != null) {
				mFloatingActionMenu.setClickable(false);
			}
			showGiftBox();
		}
	}

	public void closeMenu() {
		if (isShowMenu) {
			isShowMenu = false;
			if (mFloatingActionMenu != null) {
				mFloatingActionMenu.setClickable(false);
			}
			if (mFloatView != null) {
				mFloatView.setDraggableAndClickable(false);
			}
			// If the open had finished, the menu closes with its own animation and its toggle
			// callback removes it and hides the icon; if the open was still under way, the icon
			// slides back and the menu is removed at once.
			if (mShowMenuProcess == PROCESS_SHOW_NORMAL) {
				closeFloatingActionMenu();
			} else if (mShowMenuProcess == PROCESS_SHOW_FLOATVIEW_SHOW || mShowMenuProcess == PROCESS_SHOW_FLOATINGACTIONMENU_SHOW) {
				hideGiftBox();
				removeFloatingActionMenu();
			}
		}
	}

	/**
	 * Rebuilds only when the ids differ; equalList sorts both lists in place by id, so the lists'
	 * order changes even when nothing is rebuilt.
	 */
	public void setData(List<ReadingPendant> data) {
		if (!equalList(this.mList, data)) {
			this.mList = data;
			mFloatViewData = null;
			notifyDataChange();
		}
	}

	public List<ReadingPendant> getData() {
		return mList;
	}

	/**
	 * 需求接入代理监听
	 * @param newConfig
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// The multi-window state comes from MainProxy here, while onCustomMultiWindowChanged is
		// given it by the caller.
		onScreenChanged(mMain.isInMultiWindowMode());
		LOG.I(TAG, "newConfig:" + newConfig.toString());
	}

	/**
	 * 自定义代理监听
	 */
	public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
		onScreenChanged(isInMultiWindowMode);
	}

	@Override
	public void onTrashAnimationStarted(int animationtype) {

	}

	@Override
	public void onTrashAnimationEnd(int animationtype) {
		if (mFloatView != null) {
			int state = mFloatView.getState();
			// Only a release over the trash leaves the icon finishing, so other trash animations
			// leave it in place.
			if (state == FloatView.STATE_FINISHING) {
				dismissFloatView();
			}
		}
	}

	/**
	 * 屏幕变化时重新添加悬浮球
	 * @param isInMultiWindowMode 分屏还是普通屏
	 */
	public void onScreenChanged(boolean isInMultiWindowMode) {
		LOG.I(TAG, "isInMultiWindow:" + isInMultiWindowMode);
		// Does nothing when no icon exists. Removing the icon saves its side and top, then the
		// reset flag makes the new icon keep that side but sit centered vertically.
		if (isHaveFloatView()) {
			clearAllView();
			resetFloatViewPosition(true);
			addFloatView(mFloatViewData,isInMultiWindowMode);
		}
	}

	/**
	 * 通知数据变更
	 */
	private void notifyDataChange() {
		if (mList == null || mList.isEmpty()) {
			setShowType(SHOW_TYPE_NONE);
		} else if (mList.size() == 1) {
			setShowType(SHOW_TYPE_ONE);
		} else if (mList.size() > 1) {
			setShowType(SHOW_TYPE_MANY);
		}
		preLoadImage();
		refreshUI();
	}

	/**
	 * 预加载Icon和PicBitmap
	 */
	private void preLoadImage() {
		if (mList != null && mList.size() > 0) {
			for (ReadingPendant readingPendant : mList) {
				String iconUrl = readingPendant.imageIcon;
				String picUrl = readingPendant.imagePic;
				// No listener is passed, so the loaded bitmaps are not used here; each is keyed by
				// the cache directory path followed by the URL's hashCode, and a null URL throws
				// at hashCode.
				VolleyLoader.getInstance().get(iconUrl, mMain.getCacheDir() + iconUrl.hashCode(), (ImageListener) null);
				VolleyLoader.getInstance().get(picUrl, mMain.getCacheDir() + picUrl.hashCode(), (ImageListener) null);
			}
		}
	}

	private void refreshUI() {
		// Clearing first means SHOW_TYPE_NONE simply leaves no icon.
		clearAllView();
		if (this.getShowType() == SHOW_TYPE_ONE) {
			// One item: the icon is bound to it and an exposure event for it is sent through
			// MainProxy.bEvent.
			mFloatViewData = mList.get(0);
			addFloatView(mFloatViewData,mMain.isInMultiWindowMode());

			// 阅读页悬浮球曝光
			Map<String, String> paramsEvent = new ArrayMap<String, String>();
			paramsEvent.put("page_type", "reading");
			paramsEvent.put("page_key", mFloatViewData.bookId);
			paramsEvent.put("cli_res_type", "icon");
			paramsEvent.put("cli_res_id", String.valueOf(mFloatViewData.id));
			paramsEvent.put("cli_res_name", mFloatViewData.name);
			mMain.bEvent(false, paramsEvent, true);
		} else if (this.getShowType() == SHOW_TYPE_MANY) {
			// Several items: a placeholder with DEFAULT_ID is bound, so the icon shows only the
			// gift box until the menu lists the items.
			mFloatViewData = getDefaultFloatViewData();
			addFloatView(mFloatViewData,mMain.isInMultiWindowMode());
		}
	}

	private void clearAllView() {
		removeFloatView();
		removeFloatingActionMenu();
	}

	/**
	 * The reset flag makes any icon added later start vertically centered; system dismissals go
	 * through the same cleanup but skip the listener.
	 */
	private void dismissFloatView(int dismissType) {
		if (isHaveFloatView()) {
			clearAllView();
			resetFloatViewPosition(true);

			if(dismissType == TYPE_DISMISS_FLOAT_VIEW_BY_USER){
				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss(getData());
				}
			}

		}
	}
	
	private void addFloatView(ReadingPendant readingPendant, boolean isInMultiWindowMode) {
		// A fresh view is built on every call and the item is stored as its tag; mList must be
		// non-null because its size is read below.
		mFloatView = new FloatView(mContext);
		mFloatView.setId(R.id.readingpendant_floatview);
		mFloatView.setTag(readingPendant);

		Bitmap giftBox = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.readingpendant_giftbox);
		if (mList.size() > 1) {
			mFloatView.setImageBitmap(giftBox);
		}
		
		// Real items get their icon URL stored under bitmap_str_key and loaded asynchronously
		// through a callback that holds this manager.
		if (readingPendant.id != DEFAULT_ID) {
			String iconUrl = readingPendant.imageIcon;
			mFloatView.setTag(R.id.bitmap_str_key, iconUrl);
			ImageLoader.loadImageQuick(iconUrl, new FloatingViewManagerImageCallback(this));
		}
		
		mFloatView.setOnTouchListener(mOnTouchListener);
		mFloatView.setOnClickListener(this);
		mFloatView.setOnPositionAnimationListener(mOnPositionAnimationListener);

		RelativeLayout.LayoutParams layoutParams = getFloatViewParams();
		// The saved side is applied before adding, matching the edge getFloatViewParams aligned it
		// to.
		mFloatView.setViewPosition(mFloatViewPosition.mPosition);
		mTrashView.addView(mFloatView, layoutParams);

		mFloatView.startAlphaAnimation();

		// In multi-window mode the icon is still added and animated but set GONE, so showFloatView
		// can reveal it later.
		if (isInMultiWindowMode) {
			hideFloatView();
		} else {
			showFloatView();
		}

	}
	
	private void removeFloatView() {
		if (mFloatView != null) {
			// 如果滑过则记录其位置
			mFloatViewPosition.mPosition = mFloatView.getViewPosition();
			// POSITION_SHOW_ALL appears to be a transient in-between state, so the side the view
			// came from is stored instead.
			if (mFloatViewPosition.mPosition == FloatView.POSITION_SHOW_ALL) {
				mFloatViewPosition.mPosition = mFloatView.getViewPrePosition();
			}

			// The top is saved as the current Y in pixels within the trash view and reused later
			// as topMargin.
			mFloatViewPosition.mTopMargin = (int) mFloatView.getY();
			mTrashView.removeView(mFloatView);

			// Listeners are detached so the removed view no longer calls back into this manager.
			mFloatView.setOnTouchListener(null);
			mFloatView.setOnClickListener(null);
			mFloatView.setOnPositionAnimationListener(null);
			
			mFloatView = null;
		}
	}
	
	private RelativeLayout.LayoutParams getFloatViewParams() {
		int height = dpToPx(mContext, FLOAT_VIEW_HEIGHT); // pixel value
		int width = dpToPx(mContext, FLOAT_VIEW_WIDTH); // pixel value
		// Example: 60 dp at density 3.0 gives (int)(60*3+0.5) = 180 px, and the margin is
		// -(180*0.4) = -72 px, so 72 px of the icon lies past the edge.
		int autoHideMargin = (int) -(width * FLOAT_VIEW_HIDE_PERCENTAGE);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

		if (mFloatViewPosition.mPosition == FloatView.POSITION_LEFT_EDGE) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.leftMargin = autoHideMargin;
		} else if (mFloatViewPosition.mPosition == FloatView.POSITION_RIGHT_EDGE) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.rightMargin = autoHideMargin;
		}
		// 当切换横划时，会出现 position 的值 > mTrashView.getHeight() - height的情况
		// 当position 小于0 的话说明是没有做过移动，使用置中显示
		if (mFloatViewPosition.mTopMargin < 0
				|| mFloatViewPosition.mTopMargin > mTrashView.getHeight() - height
				|| resetFloatViewPosition) {
			// If the trash view has not been laid out its height is 0, the upper bound is negative
			// and any saved top leads to centering; clearing the flag limits the forced centering
			// to one layout.
			resetFloatViewPosition = false;
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		} else {
			layoutParams.topMargin = mFloatViewPosition.mTopMargin;
		}
		return layoutParams;
	}
	
	/**
	 * Sets the first open stage and slides the icon fully into view; the position animation end
	 * then opens the menu.
	 */
	private void showGiftBox() {
		if (mFloatView != null) {
			mShowMenuProcess = PROCESS_SHOW_FLOATVIEW_SHOW;
			mFloatView.setDraggableAndClickable(false);
			mFloatView.goToShowOverall();
		}
	}
	
	/**
	 * Slides the icon back to its docked spot; when that ends with isShowMenu false, the icon is
	 * unlocked and both stages reset.
	 */
	final void hideGiftBox() {
		if (mFloatView != null) {
			mHideMenuProcess = PROCESS_HIDE_FLOATVIEW_HIDE;
			mFloatView.goToHideOverall();
		}
	}
	
	/**
	 * x and y are the icon's position inside the trash view, used to place the menu beside it.
	 */
	final void openFloatingActionMenu(int x,int y) {
		mShowMenuProcess = PROCESS_SHOW_FLOATINGACTIONMENU_SHOW;
		createFloatingActionMenu(x, y);
		if (mFloatingActionMenu != null) {
			mFloatingActionMenu.setClickable(false);
			mFloatingActionMenu.open();
		}
	}
	
	private void closeFloatingActionMenu() {
		if (mFloatingActionMenu != null) {
			mFloatingActionMenu.close();
		}
	}
	
	/**
	 * Needs mFloatView, since the menu's side comes from the icon's previous position, the edge it
	 * came out from.
	 */
	private void createFloatingActionMenu(int x, int y) {
		mFloatingActionMenu = new FloatingActionMenu(mContext);
		mTrashView.addView(mFloatingActionMenu,
				getFloatingActionMenuParams(mFloatView.getViewPrePosition(),x, y));
		// On the left the menu gets mList itself, on the right a copy, each with the animation
		// direction for that side.
		if (mFloatView.getViewPrePosition() == FloatView.POSITION_LEFT_EDGE) {
			mFloatingActionMenu.setAnimationMode(FloatingActionMenu.ANIMATION_MODE_SHOW_LEFT_HIDE_RIGHT);
			mFloatingActionMenu.setData(mList);
		} else if (mFloatView.getViewPrePosition() == FloatView.POSITION_RIGHT_EDGE) {
			List<ReadingPendant> list = new ArrayList<ReadingPendant>(mList);
			mFloatingActionMenu.setAnimationMode(FloatingActionMenu.ANIMATION_MODE_SHOW_RIGHT_HIDE_LEFT);
			mFloatingActionMenu.setData(list);
			
		}
		mFloatingActionMenu.setOnItemClickListener(new FloatingActionMenu.OnItemClickListener() {
			@Override
			public void ItemClick(FloatingActionButton item) {
				// Items without a tag are ignored; otherwise the menu closes first and the outside
				// listener then receives the tapped button.
				if (item.getTag() != null) {
					closeMenu();
					if (mOnClickListener != null) {
						mOnClickListener.onClick(item);
					}
				}
			}
		});
		mFloatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {

			@Override
			public void onMenuToggle(boolean isOpen) {
				// isOpen is ignored and isShowMenu decides the direction. A toggle while the menu
				// is meant to be shown marks the open as done, unlocks clicks and logs one
				// exposure event per pendant.
				if (isShowMenu) {
					mFloatingActionMenu.setClickable(true);
					if (mFloatView != null) {
						mFloatView.setClickable(true);
					}
					mShowMenuProcess = PROCESS_SHOW_NORMAL;
					mHideMenuProcess = PROCESS_HIDE_NORMAL;


					// 阅读页气泡曝光
					if(mList != null && mList.size() > 0){
						for (ReadingPendant readingPendant : mList) {
							Map<String, String> paramsEvent = new ArrayMap<String, String>();
							paramsEvent.put("page_type", "reading");
							paramsEvent.put("page_key", readingPendant.bookId);
							paramsEvent.put("cli_res_type", "icon");
							paramsEvent.put("cli_res_id", String.valueOf(readingPendant.id));
							paramsEvent.put("cli_res_name", readingPendant.name);
							mMain.bEvent(false, paramsEvent, true);
						}
					}


				} else {
					// The menu has finished closing: it is removed, which also clears isShowMenu,
					// and the icon slides back.
					mHideMenuProcess = PROCESS_HIDE_FLOATINGACTIONMENU_HIDE;
					removeFloatingActionMenu();
					hideGiftBox();
				}
			}
		});
	}

	/**
	 * Clears isShowMenu as well, so any removal, including the one in clearAllView, ends the menu
	 * state.
	 */
	final void removeFloatingActionMenu() {
		if (mFloatingActionMenu != null) {
			mFloatingActionMenu.setOnItemClickListener(null);
			mFloatingActionMenu.setOnMenuToggleListener(null);
			mTrashView.removeView(mFloatingActionMenu);
			isShowMenu = false;
			mFloatingActionMenu = null;
		}
	}


	/**
	 * Example at density 3.0 (padding 15 px, icon width 180 px): on the left with x = 0 the left
	 * margin is 180 + 0 + 15 = 195; on the right with trash width 1080 and x = 900 the right
	 * margin is 15 + (1080 - 900) = 195, leaving 15 px between menu and icon.
	 */
	private RelativeLayout.LayoutParams getFloatingActionMenuParams(int position, int x, int y) {

		int padding = dpToPx(mContext, PADDING_FLOAT_VIEW_MENU);
		int height = dpToPx(mContext, FLOAT_VIEW_HEIGHT);
		int width = dpToPx(mContext, FLOAT_VIEW_WIDTH);

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
		lParams.topMargin = y;
		if (position == FloatView.POSITION_LEFT_EDGE) {
			// Passing 0 removes the opposite alignment rule before this side's rule is added.
			lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lParams.leftMargin = width + x + padding;
		} else if (position == FloatView.POSITION_RIGHT_EDGE) {
			lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lParams.rightMargin = padding + (mTrashView.getWidth() - x);
		}
		return lParams;
	}
	
	private void setShowType(int showType) {
		mCurrentShowType = showType;
	}

	private int getShowType() {
		return mCurrentShowType;
	}

	private void resetFloatViewPosition(boolean needReset) {
		this.resetFloatViewPosition = needReset;
	}

	/**
	 * Both Rect fields are reused on each call, and it runs on every MOVE event of a drag.
	 */
	final boolean isIntersectWithTrash() {
		mTrashView.getWindowDrawingRect(mTrashViewRect);
		mFloatView.getWindowDrawingRect(mFloatViewRect);
		return Rect.intersects(mTrashViewRect, mFloatViewRect);
	}

	private ReadingPendant getDefaultFloatViewData() {
		ReadingPendant floatViewData = new ReadingPendant();
		floatViewData.id = DEFAULT_ID;
		return floatViewData;
	}
	
	/**
	 * Both null counts as equal, one null or different sizes as unequal. Otherwise both lists are
	 * sorted in place by descending id and their ids are concatenated into strings that are
	 * compared; ids {5, 7} and {7, 5} both give "75", so they count as equal.
	 */
	private boolean equalList(List<ReadingPendant> oldList, List<ReadingPendant> newList) {
		boolean isEqual = false;
		if (oldList == null && newList == null) {
			isEqual = true;
		} else if (oldList != null && newList != null) {
			int size1 = oldList.size();
			int size2 = newList.size();
			if (size1 == size2) {
				Collections.sort(oldList, new IdComparator());
				Collections.sort(newList, new IdComparator());
				StringBuilder sbBuilder1 = new StringBuilder();
				StringBuilder sbBuilder2 = new StringBuilder();
				for (ReadingPendant readingPendant : oldList) {
					sbBuilder1.append(readingPendant.id);
				}
				for (ReadingPendant readingPendant : newList) {
					sbBuilder2.append(readingPendant.id);
				}
				isEqual = sbBuilder1.toString().equals(sbBuilder2.toString());
			}
		}
		return isEqual;
	}
	
	/**
	 * Rounds to nearest: 60 dp at density 2.625 gives 157.5 + 0.5 = 158 px; without a context the
	 * dp value is returned unchanged.
	 */
	private int dpToPx(Context context, int dp) { 
		if (context != null) {
			float scale = context.getResources().getDisplayMetrics().density; 
	        return (int) (dp * scale + 0.5f); 
		}
		return dp;
    } 
	
	/**
	 * Orders by descending id; equal ids return 1.
	 */
	private class IdComparator implements Comparator<ReadingPendant> {

		@Override
		public int compare(ReadingPendant o1, ReadingPendant o2) {
			if (o1.id > o2.id) {
				return -1;
			} else {
				return 1;
			}
		}
	}
	
}
