// Stand-in for the SlidingMenu library's side menu view (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu),
// written from this app's callers (BaseActivity, SlidingTabActivity). It holds a menu view ("behind") under
// a content view ("above"); opening the menu slides the content to the right, leaving the behind offset of
// it in view, with a shadow at its edge and the menu faded while it is mostly covered.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

    /** The menu lies on the left of the content; it is the only side this stand-in has. */
    public static final int LEFT = 0;
    /** A horizontal drag anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Until setTouchModeAbove is called, a drag on the content does not open the menu. */
    private static final int TOUCHMODE_NONE = 2;

    private static final int ANIMATION_DURATION = 250;

    private View mBehind;
    private View mAbove;

    private int mTouchModeAbove = TOUCHMODE_NONE;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private final Paint mFadePaint = new Paint();

    private boolean mMenuShowing;
    /** 0 with the menu closed, 1 with it open. */
    private float mOpenFraction;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private float mDownX, mDownY, mDownFraction;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(int mode) {
        // Any other mode throws here, while the library also accepts RIGHT and LEFT_RIGHT.
        if (mode != LEFT) throw new IllegalArgumentException("only SlidingMenu.LEFT is supported");
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /** The width of the content that stays in view while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How dark the menu is while the content covers it, 0 to 1. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    public void setTouchModeAbove(int mode) {
        // Only TOUCHMODE_FULLSCREEN lets a drag on the content open the menu here; the library's
        // TOUCHMODE_MARGIN, a drag from the left edge, is treated like none.
        mTouchModeAbove = mode;
    }

    public void setMenu(View v) {
        if (mBehind != null) removeView(mBehind);
        mBehind = v;
        addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOpenFraction(mOpenFraction);
    }

    public void setContent(View v) {
        if (mAbove != null) removeView(mAbove);
        mAbove = v;
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOpenFraction(mOpenFraction);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Opens the menu when it is closed and closes it when it is open, sliding the content. */
    public void toggle() {
        slideTo(!mMenuShowing);
    }

    private void slideTo(boolean open) {
        mMenuShowing = open;
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, open ? 1f : 0f);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private int behindWidth(int width) {
        return Math.max(0, width - mBehindOffset);
    }

    private void setOpenFraction(float fraction) {
        mOpenFraction = fraction;
        if (mAbove != null) mAbove.setTranslationX(fraction * behindWidth(getWidth()));
        // The closed menu is hidden so that it never shows through the content.
        if (mBehind != null) mBehind.setVisibility(fraction > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mAbove != null) mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        if (mBehind != null) mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth(width), MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The menu stays still under the content here, while the library can also scroll it along
        // at its behind scroll scale.
        if (mBehind != null) mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
        if (mAbove != null) mAbove.layout(0, 0, r - l, b - t);
        // The content's slide depends on the width, known only now.
        setOpenFraction(mOpenFraction);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mAbove == null || mOpenFraction <= 0) return;
        int edge = (int) mAbove.getTranslationX();
        int alpha = (int) (255 * mFadeDegree * (1 - mOpenFraction));
        if (alpha > 0) {
            mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
            canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
        }
        if (mShadowDrawable != null && mShadowWidth > 0) {
            mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    private boolean onAbove(float x) {
        return mAbove != null && x >= mAbove.getTranslationX();
    }

    /**
     * Starts a drag once the finger has moved far enough sideways in the direction that opens or closes the menu.
     * Only a drag that starts on the content closes the menu; one on the menu is left to the menu's views.
     */
    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        boolean allowed = mMenuShowing ? (dx < 0 && onAbove(mDownX)) : (dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN);
        if (allowed && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            if (mAnimator != null) mAnimator.cancel();
            mDownX = ev.getX();
            mDownFraction = mOpenFraction;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // While the menu is open, a touch on the content closes it instead of reaching it.
                return mMenuShowing && onAbove(ev.getX());
            case MotionEvent.ACTION_MOVE:
                return mDragging || startDragIfHorizontal(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) startDragIfHorizontal(ev);
                if (mDragging) {
                    int width = behindWidth(getWidth());
                    float fraction = width == 0 ? 0 : mDownFraction + (ev.getX() - mDownX) / width;
                    setOpenFraction(Math.max(0f, Math.min(1f, fraction)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) slideTo(mOpenFraction > 0.5f);
                else if (mMenuShowing && onAbove(ev.getX())) slideTo(false);
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) slideTo(mMenuShowing);
                mDragging = false;
                return true;
        }
        return true;
    }
}
