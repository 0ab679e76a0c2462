/*
 * Implements a floating image button that can be dragged within its parent, snaps to the nearer
 * side edge when released, and reports taps through its own click logic. dispatchTouchEvent
 * consumes every event and passes it first to DragHandler, which moves the view and snaps it to an
 * edge on release, then to ClickHandler, which fires onClick only for a short press that did not
 * drag. Every move goes through startAnimationToMove, which cancels running animators, builds an
 * AnimatorSet and locks dragging and clicking through the internal flags until it ends. After an
 * edge or hide move ends, a delayed Handler message fades the button to partial alpha, and the
 * next touch-down restores it. The allowed area mMoveLimitRect is rebuilt on every layout from the
 * parent's measured size.
 */
package com.torbedor.iReader.module.business.operate.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 可按住拖动、点击事件的悬浮按钮View
 */
public class FloatView extends AppCompatImageView implements View.OnClickListener {

    /**
     * 正常状态
     */
    public static final int STATE_NORMAL = 0;
    /**
     * 正在与其它View交集
     */
    public static final int STATE_INTERSECTING = 1;
    /**
     * 正在结束（已隐藏）
     */
    public static final int STATE_FINISHING = 2;
    /**
     * 位置类型：在左侧边缘
     */
    public static final int POSITION_LEFT_EDGE = 0;
    /**
     * 位置类型：在右侧边缘
     */
    public static final int POSITION_RIGHT_EDGE = 1;
    /**
     * 位置类型：显示全部
     */
    public static final int POSITION_SHOW_ALL = 2;
    private static final float END_ALPHA = 0.4f;//透明度动画结束时的Alpha值
    private static final long ANIMATION_DURATION = 300;
    private static final float SCALE_PRESSED = 1.1F;
    private static final float SCALE_NORMAL = 1.0f;
    /**
     * Delay between the end of an edge or hide move and the start of the fade to END_ALPHA.
     */
    private static final long ANIMATION_DELAY_ALPHA = 500;
    /**
     * Degrees the button turns while it slides between an edge and the fully shown spot: LEFT is
     * used for the left edge and RIGHT for the right edge.
     */
    private static final float ROTATION_LEFT = 135;
    private static final float ROTATION_RIGHT = -135;
    /**
     * PADDING_TOP, PADDING_BOTTOM and OUT_BOUNDS_DIST are in dp and are turned into pixels with
     * dpToPx.
     */
    private static final int PADDING_TOP = 30;
    private static final int PADDING_BOTTOM = 35;
    private static final int OUT_BOUNDS_DIST = 20;
    private static final int MSG_ANIMATION_ALPHA = 1;
    /**
     * Kinds of move for startAnimationToMove: EDGE only slides, while SHOW_OVERALL and
     * HIDE_OVERALL also rotate.
     */
    private static final int TYPE_START_MOVE_ANIMATION_EDGE = 1;
    private static final int TYPE_START_MOVE_ANIMATION_SHOW_OVERALL = 2;
    private static final int TYPE_START_MOVE_ANIMATION_HIDE_OVERALL = 3;
    /**
     * True from posting the fade message until clearAlphaAnimation runs, so clearAlphaAnimation
     * does nothing when no fade is pending or playing.
     */
    private boolean isSendMessageChangeAlpha;
    private int mOutBoundsDist;
    /**
     * Allowed range for the view's X and Y, meaning its top-left corner in parent coordinates, not
     * the view's bounds; filled in by computeMoveLimitRect.
     */
    private Rect mMoveLimitRect;
    private int mState = STATE_NORMAL;
    /**
     * The isIn flags are internal locks that are closed while a move animation runs, and the plain
     * flags hold the caller's settings; both must be true for isDraggable() and isClickable().
     */
    private boolean isInDraggable = true;
    private boolean isDraggable = true;
    private boolean isInClickable = true;
    private boolean isClickable = true;
    /**
     * The caller's touch listener, called from dispatchTouchEvent rather than registered on the
     * View.
     */
    private View.OnTouchListener mOnTouchListener;
    private ValueAnimator mMoveAnimator;
    private ObjectAnimator mRotationAnimator;
    private AnimatorSet mAnimatorSet;
    private ObjectAnimator mAlphaAnimator;
    /**
     * Changed only through setViewPosition, which first shifts the old current value into
     * mPrePosition.
     */
    private int mCurPosition = POSITION_RIGHT_EDGE;// 当前位置类型
    private int mPrePosition = POSITION_RIGHT_EDGE;// 前一个位置类型
    private Handler mHandler;
    /**
     * The parent's measured width, cached in computeMoveLimitRect and used by moveToEdge to find
     * the centre.
     */
    private int mParentWidth;
    private DragHandler mDragHandler;
    private ClickHandler mClickHandler;
    private View.OnClickListener mOnClickListener;
    OnPositionAnimationListener mOnPositionAnimationListener;
    private boolean isAbortTouchEvent = false;

    public FloatView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_XY);
        // The handler is static and holds a weak reference, so a pending delayed fade message does
        // not keep the view alive.
        mHandler = new MHandler(this);
        mDragHandler = new DragHandler();
        mClickHandler = new ClickHandler();
        mMoveLimitRect = new Rect();
        mOutBoundsDist = dpToPx(getContext(), OUT_BOUNDS_DIST);
        // Registers this view as the platform click listener; setOnClickListener is overridden to
        // store the caller's listener separately, so callers cannot replace this registration.
        super.setOnClickListener(this);
    }

    /**
     * Callbacks for the AnimatorSet built in startAnimationToMove; each receives
     * getViewPosition(), which setViewPosition has already set to the move's target position.
     */
    interface OnPositionAnimationListener {
        void onAnimationStart(int position);

        void onAnimationEnd(int position);

        void onAnimationCancel(int position);
    }

    private static class MHandler extends Handler {

        WeakReference<FloatView> mFloatView;

        MHandler(FloatView floatView) {
            mFloatView = new WeakReference<>(floatView);
        }

        @Override
        public void handleMessage(Message msg) {
            // The view may have been collected while the message waited; in that case the fade is
            // dropped.
            FloatView floatView = mFloatView.get();
            if (floatView == null) {
                return;
            }

            switch (msg.what) {
                case MSG_ANIMATION_ALPHA:
                    // Fades from fully opaque to END_ALPHA over ANIMATION_DURATION; the animator
                    // is kept so clearAlphaAnimation can cancel it.
                    floatView.mAlphaAnimator = floatView.getAlphaAnimator(1f, END_ALPHA);
                    floatView.mAlphaAnimator.start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The listener is only stored; dispatchTouchEvent calls it after the drag and click handlers
     * and ignores its return value.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    /**
     * Stores the caller's listener, which onClick calls; ClickHandler triggers onClick only for a
     * press that was not a drag.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnPositionAnimationListener(OnPositionAnimationListener onPositionAnimationListener) {
        mOnPositionAnimationListener = onPositionAnimationListener;
    }

    /**
     * The state is only recorded here; among the state setters, only setStateFinishing has a side
     * effect, which is hiding the view.
     */
    public void setStateNormal() {
        if (mState != STATE_NORMAL) {
            mState = STATE_NORMAL;
        }
    }

    public void setStateIntersecting() {
        if (mState != STATE_INTERSECTING) {
            mState = STATE_INTERSECTING;
        }
    }

    public void setStateFinishing() {
        // Hiding through the overridden setVisibility also resets the press scale.
        setVisibility(GONE);
        if (mState != STATE_FINISHING) {
            mState = STATE_FINISHING;
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * Fills the caller's Rect with the view's current position and size in parent coordinates,
     * taken from getX and getY so translation is included; for example x=60, y=500 and a size of
     * 100x100 give (60,500,160,600).
     */
    public void getWindowDrawingRect(Rect res) {
        int x = (int) getX();
        int y = (int) getY();
        res.set(x, y, x + getWidth(), y + getHeight());
    }

    /**
     * mPrePosition always receives the value being replaced, so after goToShowOverall it holds the
     * edge the button came from.
     */
    public void setViewPosition(int position) {
        mPrePosition = mCurPosition;
        mCurPosition = position;
    }

    public int getViewPosition() {
        return mCurPosition;
    }

    public int getViewPrePosition() {
        return mPrePosition;
    }

    /**
     * 设置是否能拖动
     */
    public void setDraggable(boolean isDraggable) {
        this.isDraggable = isDraggable;
    }

    /**
     * 返回是否能拖动
     * TRUE 能被拖动
     * FALSE 不能被拖动
     */
    public boolean isDraggable() {
        // Dragging needs both the caller's setting and the internal lock to be open, and the lock
        // is closed while a move animation runs.
        return isDraggable && isInDraggable;
    }

    /**
     * Replaces View's clickable flag with this class's own pair of flags; View's own click
     * handling never runs because dispatchTouchEvent never calls super.
     */
    @Override
    public void setClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    @Override
    public boolean isClickable() {
        return isClickable && isInClickable;
    }

    /**
     * Sets only the caller-level flags; the internal locks set by animations still apply.
     */
    public void setDraggableAndClickable(boolean enable) {
        setDraggable(enable);
        setClickable(enable);
    }

    /**
     * 开启透明度动画
     */
    public void startAlphaAnimation() {
        if (mHandler != null) {
            // MHandler starts the fade ANIMATION_DELAY_ALPHA later, and the flag marks the fade as
            // pending so clearAlphaAnimation knows to undo it.
            mHandler.sendEmptyMessageDelayed(MSG_ANIMATION_ALPHA, ANIMATION_DELAY_ALPHA);
            isSendMessageChangeAlpha = true;
        }
    }

    /**
     * Removes a pending fade message, stops a running fade and snaps alpha back to 1; does nothing
     * unless startAlphaAnimation has run since the last clear.
     */
    public void clearAlphaAnimation() {
        if (isSendMessageChangeAlpha) {
            mHandler.removeMessages(MSG_ANIMATION_ALPHA);
            cancelAlphaAnimator();
            setAlpha(1f);
            isSendMessageChangeAlpha = false;
        }
    }

    /**
     * Slides the button from the fully shown spot back to the edge it came from while turning back
     * to 0 degrees. For the left edge with a limit-rect left of -40, rotation goes from 135 to 0
     * and X goes to -40. Before the call mPrePosition holds the edge and mCurPosition holds
     * SHOW_ALL; setViewPosition then makes the edge current again and SHOW_ALL previous.
     */
    public void goToHideOverall() {
        setInDraggableAndClickable(false);
        int targetX = (int) getX();
        int targetY = (int) getY();
        float fromDegrees = 0;
        float toDegrees = 0;

        if (getViewPrePosition() == POSITION_LEFT_EDGE) {
            fromDegrees = ROTATION_LEFT;
            targetX = mMoveLimitRect.left;
        } else if (getViewPrePosition() == POSITION_RIGHT_EDGE) {
            fromDegrees = ROTATION_RIGHT;
            targetX = mMoveLimitRect.right;
        }

        setViewPosition(getViewPrePosition());
        startAnimationToMove(TYPE_START_MOVE_ANIMATION_HIDE_OVERALL, (int) getX(), (int) getY(), targetX, targetY, fromDegrees, toDegrees);
    }

    /**
     * Slides the button inward from its edge by one view width while it turns, so it is fully on
     * screen. With a limit-rect left of -40 and a width of 100, the target X is 60 and rotation
     * goes from 0 to 135; on the right edge with a limit-rect right of 1020, the target is 920 and
     * rotation goes from 0 to -135.
     */
    public void goToShowOverall() {
        // Interaction is locked at once, not only when the AnimatorSet reports its start.
        setInDraggableAndClickable(false);
        int targetX = (int) getX();
        int targetY = (int) getY();
        float fromDegrees = 0;
        float toDegrees = 0;

        if (getViewPosition() == POSITION_LEFT_EDGE) {
            toDegrees = ROTATION_LEFT;
            targetX = mMoveLimitRect.left + getMeasuredWidth();
        } else if (getViewPosition() == POSITION_RIGHT_EDGE) {
            toDegrees = ROTATION_RIGHT;
            targetX = mMoveLimitRect.right - getMeasuredWidth();
        }

        setViewPosition(POSITION_SHOW_ALL);
        startAnimationToMove(TYPE_START_MOVE_ANIMATION_SHOW_OVERALL, (int) getX(), (int) getY(), targetX, targetY, fromDegrees, toDegrees);

    }

    /**
     * The internal lock used by the animations; it is package-private, so other code in the same
     * package can also toggle it.
     */
    final void setInDraggableAndClickable(boolean enable) {
        isInDraggable = enable;
        isInClickable = enable;
    }

    /**
     * 移动到最近的一个边界
     */
    private void moveToEdge() {
        setInDraggableAndClickable(false);
        int targetX;
        int targetY;

        // Chooses the side by comparing X with the X that would centre the view. A parent 1080
        // wide and a view 100 wide give 540 - 50 = 490, so X 300 snaps to the limit-rect left
        // (-40) and X 600 snaps to its right (1020). Only X animates, and Y stays where the drag
        // left it.
        int centralX = mParentWidth / 2 - getMeasuredWidth() / 2;
        if (getX() < centralX) {
            targetX = mMoveLimitRect.left;
            setViewPosition(POSITION_LEFT_EDGE);
        } else {
            targetX = mMoveLimitRect.right;
            setViewPosition(POSITION_RIGHT_EDGE);
        }
        targetY = (int) getY();
        startAnimationToMove((int) getX(), (int) getY(), targetX, targetY);
    }

    /**
     * 从当前位置移动到指定位置
     */
    private void startAnimationToMove(int fromX, int fromY, int toX, int toY) {
        // Edge moves carry no rotation, so both degree arguments are 0.
        startAnimationToMove(TYPE_START_MOVE_ANIMATION_EDGE, fromX, fromY, toX, toY, 0, 0);
    }

    /**
     * 从当前位置移动到指定位置
     */
    private void startAnimationToMove(final int type, int fromX, int fromY, int toX, int toY, float fromDegrees, float toDegrees) {
        //重新设置位置前，取消所有动画
        cancelAllAnimation();
        // Cancelling a running set runs its end callback, which can post a new fade; clearing
        // after the cancel removes that message and resets alpha before the new move starts.
        clearAlphaAnimation();

        //返回平移动画
        mMoveAnimator = getTranslateAnimator(fromX, toX);
        // Show and hide moves play the slide and the rotation together with the same duration,
        // while an edge move plays the slide alone.
        mAnimatorSet = new AnimatorSet();
        if (type == TYPE_START_MOVE_ANIMATION_SHOW_OVERALL) {
            mRotationAnimator = getRotationAnimator(fromDegrees, toDegrees);
            mAnimatorSet.play(mMoveAnimator).with(mRotationAnimator);
        } else if (type == TYPE_START_MOVE_ANIMATION_HIDE_OVERALL) {
            mRotationAnimator = getRotationAnimator(fromDegrees, toDegrees);
            mAnimatorSet.play(mMoveAnimator).with(mRotationAnimator);
        } else if (type == TYPE_START_MOVE_ANIMATION_EDGE) {
            mAnimatorSet.play(mMoveAnimator);
        }
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The previous set's cancel callback may have reopened the lock, so it is closed
                // again here.
                setInDraggableAndClickable(false);
                if (mOnPositionAnimationListener != null) {
                    mOnPositionAnimationListener.onAnimationStart(getViewPosition());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setInDraggableAndClickable(true);
                // Show-overall moves end without a fade, so the fully shown button stays opaque;
                // edge and hide moves fade after the delay.
                if (type == TYPE_START_MOVE_ANIMATION_HIDE_OVERALL
                        || type == TYPE_START_MOVE_ANIMATION_EDGE) {
                    startAlphaAnimation();
                }
                if (mOnPositionAnimationListener != null) {
                    mOnPositionAnimationListener.onAnimationEnd(getViewPosition());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled move reopens interaction but starts no fade.
                setInDraggableAndClickable(true);
                if (mOnPositionAnimationListener != null) {
                    mOnPositionAnimationListener.onAnimationCancel(getViewPosition());
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimatorSet.start();
    }

    /**
     * 返回平移动画
     */
    private ValueAnimator getTranslateAnimator(int start, int end) {
        // Animates X only, in whole pixels, and each frame keeps the current Y.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentX = (int) animation.getAnimatedValue();
                // A frame value outside the limit rect is not applied, because moveToXY skips
                // out-of-range values.
                moveToXY(currentX, getY());
            }
        });
        valueAnimator.setDuration(ANIMATION_DURATION);
        return valueAnimator;
    }

    private ObjectAnimator getRotationAnimator(float fromDegrees, float toDegrees) {
        // Animates the View's rotation property by name, through its setter.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", fromDegrees, toDegrees);
        rotationAnimator.setDuration(ANIMATION_DURATION);
        return rotationAnimator;
    }

    /**
     * 返回透明度动画
     */
    private ObjectAnimator getAlphaAnimator(float from, float to) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", from, to);
        anim.setDuration(ANIMATION_DURATION);
        return anim;
    }

    /**
     * 移动布局到X、Y坐标值
     */
    final void moveToXY(float x, float y) {
        // Each axis is checked on its own, and a value outside the range, whose ends are included,
        // leaves that axis unchanged instead of being clamped.
        if (x >= mMoveLimitRect.left && x <= mMoveLimitRect.right) {
            setX(x);
        }
        if (y >= mMoveLimitRect.top && y <= mMoveLimitRect.bottom) {
            setY(y);
        }
    }

    /**
     * 根据移动距离返回X坐标点
     */
    private float getXByDist(float moveDist) {
        // Clamps rather than skips: with limits of -40 to 1020, an X of 1000 plus 50 gives 1020.
        float moveToX = getX() + moveDist;

        if (moveToX < mMoveLimitRect.left) {
            moveToX = mMoveLimitRect.left;
        }
        if (moveToX > mMoveLimitRect.right) {
            moveToX = mMoveLimitRect.right;
        }

        return moveToX;
    }

    /**
     * 根据移动距离返回Y坐标点
     */
    private float getYByDist(float moveDist) {
        // Uses the same clamp on Y: with limits of 90 to 1715, a Y of 100 minus 30 gives 90.
        float moveToY = getY() + moveDist;

        if (moveToY < mMoveLimitRect.top) {
            moveToY = mMoveLimitRect.top;
        }
        if (moveToY > mMoveLimitRect.bottom) {
            moveToY = mMoveLimitRect.bottom;
        }

        return moveToY;
    }

    /**
     * 取消所有动画
     */
    private void cancelAllAnimation() {
        // Each cancel acts only on a running animator and then drops its reference; idle animators
        // are kept.
        cancelAnimatorSet();
        cancelMoveAnimator();
        cancelRotationAnimator();
        cancelAlphaAnimator();
    }

    private void cancelAnimatorSet() {
        if (mAnimatorSet != null && mAnimatorSet.isStarted() && mAnimatorSet.isRunning()) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    private void cancelMoveAnimator() {
        if (mMoveAnimator != null && mMoveAnimator.isStarted() && mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
            mMoveAnimator = null;
        }
    }

    private void cancelRotationAnimator() {
        if (mRotationAnimator != null && mRotationAnimator.isStarted() && mRotationAnimator.isRunning()) {
            mRotationAnimator.cancel();
            mRotationAnimator = null;
        }
    }

    private void cancelAlphaAnimator() {
        if (mAlphaAnimator != null && mAlphaAnimator.isStarted() && mAlphaAnimator.isRunning()) {
            mAlphaAnimator.cancel();
            mAlphaAnimator = null;
        }
    }

    /**
     * 设置缩放大小
     */
    private void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public void setVisibility(int visibility) {
        // Resets the press enlargement when the view is hidden, so it is not shown enlarged later.
        if (visibility != View.VISIBLE) {
            setScale(SCALE_NORMAL);
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animators so none keeps updating the detached view.
        cancelAllAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed after every layout, because it depends on the measured sizes of both the view
        // and its parent.
        computeMoveLimitRect();
    }

    /**
     * 根据父布局尺寸计算移动的限制范围
     */
    private void computeMoveLimitRect() {
        // Assumes the parent is a ViewGroup; any other parent type fails this cast.
        ViewGroup parent = (ViewGroup) getParent();
        mParentWidth = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();
        int paddingTop = dpToPx(getContext(), PADDING_TOP);
        int paddingBottom = dpToPx(getContext(), PADDING_BOTTOM);
        // The view may stick out of the parent by 40% of its width on the left, and on the right
        // by 40% as well, since its right side may reach parentWidth plus 0.4 of its width. For
        // example, a parent 1080 wide and a width of 100 give X from -40 to 1020.
        int minX = -(int) (getMeasuredWidth() * 0.4f);
        int maxX = mParentWidth - (int) (getMeasuredWidth() * 0.6f);
        int minY = paddingTop;
        // Keeps Y between the top padding and the bottom padding above the parent's bottom:
        // density 3, a parent height of 1920 and a view height of 100 give 90 to 1920 - 100 - 105
        // = 1715.
        int maxY = parentHeight - getMeasuredHeight() - paddingBottom;
        mMoveLimitRect.set(minX, minY, maxX, maxY);
    }

    /**
     * 控制点击事件的处理
     */
    @Override
    public void onClick(View v) {
        // Reached from ClickHandler and from the platform listener set in the constructor, and
        // forwards to the caller's listener if there is one.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    /**
     * 控制拖动事件的处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events on a hidden view are consumed without being handled.
        if (getVisibility() == View.VISIBLE) {// 只有可见时才操作事件
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A new touch restores full opacity and stops any pending or running fade.
                clearAlphaAnimation();
            }
            // Drag runs first, so on ACTION_UP ClickHandler reads whether this gesture became a
            // drag; a drag's release also starts moveToEdge, which locks clicks before
            // ClickHandler runs.
            mDragHandler.dispatchTouchEvent(event);
            mClickHandler.dispatchTouchEvent(event);
            if (mOnTouchListener != null) {
                mOnTouchListener.onTouch(this, event);
            }
        }

        return true;//所有操作都交给FloatView自身完成
    }

    /**
     * Set by DragHandler while the finger is dragged beyond the limit rect; this class only
     * exposes the flag and does not act on it.
     */
    public boolean isAbortTouchEvent() {
        return isAbortTouchEvent;
    }

    public void setIsAbortTouchEvent(boolean isAbortTouchEvent) {
        this.isAbortTouchEvent = isAbortTouchEvent;
    }

    /**
     * Tracks one gesture: the down point, the last applied move point and whether the drag
     * threshold was passed. It uses screen coordinates from getRawX and getRawY, which do not
     * shift as the view itself moves.
     */
    private class DragHandler {
        private float mOutBoundsTouchY = -1f;
        private float mScreenTouchX, mScreenTouchY;
        private float mScreenTouchDownX, mScreenTouchDownY;
        private float mScreenTouchMoveX, mScreenTouchMoveY;//自MotionEvent.ACTION_Down之后需要记录MotionEvent.ACTION_MOVE最后的坐标
        private float mMoveThreshold;//移动的阀值
        private boolean mIsMoveAccept;//移动事件是否已经被接受

        DragHandler() {
            // Uses the same platform touch slop as ClickHandler.
            mMoveThreshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        void dispatchTouchEvent(MotionEvent event) {
            if (!isDraggable()) {
                return;
            }
            int actionMask = event.getAction();
            // Reads the coordinates before the action check so that every branch sees the current
            // point.
            mScreenTouchX = event.getRawX();
            mScreenTouchY = event.getRawY();
            // getAction() is compared without masking, so secondary-pointer down and up actions
            // match none of the branches.
            if (actionMask == MotionEvent.ACTION_DOWN) {
                touchEventDown();
            } else if (actionMask == MotionEvent.ACTION_MOVE) {
                touchEventMove();
            } else if (actionMask == MotionEvent.ACTION_UP
                    || actionMask == MotionEvent.ACTION_CANCEL) {
                touchEventUp();
            }
        }

        /**
         * 记录按下时触点的位置
         */
        void touchEventDown() {
            mScreenTouchDownX = mScreenTouchX;
            mScreenTouchDownY = mScreenTouchY;
            // Each gesture starts unaccepted, so ClickHandler can treat it as a tap unless a move
            // crosses the slop.
            mIsMoveAccept = false;
            // Press feedback: the view is enlarged by SCALE_PRESSED until touchEventUp.
            setScale(SCALE_PRESSED);
        }

        void touchEventMove() {
            // Moves are ignored until the finger is at least mMoveThreshold away from the down
            // point; after that, every move is applied.
            int dist = calculateA2B(mScreenTouchDownX, mScreenTouchDownY, mScreenTouchX, mScreenTouchY);
            if (!mIsMoveAccept && dist < mMoveThreshold) {
                return;
            }
            // The first accepted move is measured from the down point, so the slop already
            // travelled is applied at once: with a slop of 24 and a first accepted move 30 px to
            // the right, the view jumps 30 px.
            if (!mIsMoveAccept) {
                mScreenTouchMoveX = mScreenTouchDownX;
                mScreenTouchMoveY = mScreenTouchDownY;
            }
            // Later deltas are taken from the previous move point, so each event moves the view by
            // the finger's step since the last event.
            float deltaScreenX = mScreenTouchX - mScreenTouchMoveX;
            float deltaScreenY = mScreenTouchY - mScreenTouchMoveY;
            float moveToWindowX = getXByDist(deltaScreenX);
            float moveToWindowY = getYByDist(deltaScreenY);
            // Leaving the limit rect (its left and right edges are inside, as in moveToXY), or
            // reaching its top or bottom edge, starts out-of-bounds tracking: the first such move
            // records the touch Y, and later moves set isAbortTouchEvent once the finger has
            // travelled more than mOutBoundsDist (20dp) vertically from it. Coming back inside
            // resets the record to -1 and clears the flag.
            if (moveToWindowX < mMoveLimitRect.left || moveToWindowX > mMoveLimitRect.right
                    || moveToWindowY >= mMoveLimitRect.bottom || moveToWindowY <= mMoveLimitRect.top) {
                // -1 is the "not recording" marker.
                if (mOutBoundsTouchY == -1f) {
                    mOutBoundsTouchY = mScreenTouchY;
                } else {
                    if (Math.abs(mScreenTouchY - mOutBoundsTouchY) > mOutBoundsDist) {
                        isAbortTouchEvent = true;
                    } else {
                        isAbortTouchEvent = false;
                    }
                }
            } else {
                mOutBoundsTouchY = -1f;
                isAbortTouchEvent = false;
            }
            // The target is already clamped by getXByDist and getYByDist, so both axes are set.
            moveToXY(moveToWindowX, moveToWindowY);
            // Stored after applying, so the next move's delta starts from here.
            mScreenTouchMoveX = mScreenTouchX;
            mScreenTouchMoveY = mScreenTouchY;
            mIsMoveAccept = true;
        }

        void touchEventUp() {
            setScale(SCALE_NORMAL);
            // Only a drag snaps to an edge, and a plain tap leaves the view where it is;
            // ACTION_CANCEL also reaches this method, so an interrupted drag snaps as well.
            if (mIsMoveAccept) {
                moveToEdge();
            }
        }

        boolean isMoveAccept() {
            return mIsMoveAccept;
        }
    }

    /**
     * Decides taps: it records the down point, and on ACTION_UP it fires onClick when the gesture
     * was not accepted as a drag and ended within the touch slop of where it began.
     */
    private class ClickHandler {
        private float mScreenTouchX, mScreenTouchY;
        private float mScreenTouchDownX, mScreenTouchDownY;
        private float mMoveThreshold;//移动的阀值

        ClickHandler() {
            mMoveThreshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        void dispatchTouchEvent(MotionEvent event) {
            if (!isClickable()) {
                return;
            }
            int actionMask = event.getAction();
            mScreenTouchX = event.getRawX();
            mScreenTouchY = event.getRawY();
            if (actionMask == MotionEvent.ACTION_DOWN) {
                mScreenTouchDownX = mScreenTouchX;
                mScreenTouchDownY = mScreenTouchY;
            } else if (actionMask == MotionEvent.ACTION_UP) {
                // Only ACTION_UP can click, so a cancelled gesture never does.
                boolean isAccept = mDragHandler.isMoveAccept();
                int dist = calculateA2B(mScreenTouchDownX, mScreenTouchDownY, mScreenTouchX, mScreenTouchY);
                // Both tests are needed: a finger that dragged away and came back near the down
                // point is still excluded by isAccept.
                if (!isAccept && dist <= mMoveThreshold) {//没有被接受即点击事件
                    onClick(FloatView.this);
                }
            }
        }
    }

    private static int calculateA2B(float startX, float startY,
                                    float endX, float endY) {
        float deltaX = endX - startX;
        float deltaY = endY - startY;
        // Straight-line distance truncated to an int: (0,0) to (3,4) gives 5, and a distance of
        // 4.9 px gives 4.
        return (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    private static int dpToPx(Context cxt, int size) {
        int px = size;
        if (cxt != null) {
            float density = cxt.getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel: 20 dp at density 2.75 gives 55.5, which becomes 55;
            // with no Context, the dp value is returned unchanged.
            px = (int) (size * density + 0.5f);
        }
        return px;
    }
}
