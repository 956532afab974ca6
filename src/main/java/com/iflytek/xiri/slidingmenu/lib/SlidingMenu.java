/*
 * Slides the content over a menu by scrolling the content holder horizontally, driven by a
 * Scroller. showMenu, showContent and toggle set mMenuShowing and start a slide to the menu offset
 * or to 0. computeScroll steps the scroll on each frame and hides the menu once the content is
 * back at 0. dispatchDraw darkens the uncovered strip and draws a shadow at the content edge, and
 * the touch methods catch taps on the visible content while the menu is open.
 */
package com.iflytek.xiri.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds the content view above a menu view. Showing the menu slides the content aside by the
 * behind width; the menu is revealed on the side the mode names. A tap on the part of the content
 * still visible closes the menu again. The content holder is a FrameLayout.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;

	/**
	 * Milliseconds for one slide, whatever the distance.
	 */
	private static final int SLIDE_DURATION = 250;

	private final FrameLayout mMenu;
	private final FrameLayout mContent;
	private final Scroller mScroller;
	private final Paint mFadePaint = new Paint();

	private int mMode = LEFT;
	// Dragging the content is not supported, so the mode is only kept.
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindWidth;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	/**
	 * Set when a slide starts, not when it ends, so it reads true while the menu is still opening.
	 */
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mMenu = new FrameLayout(context);
		// Hidden at first; showMenu shows it and computeScroll hides it again.
		mMenu.setVisibility(View.INVISIBLE);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.LEFT));
		// Added after the menu, so it draws above it and gets touches first.
		mContent = new FrameLayout(context);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the content. The view's own layout params are kept.
	 */
	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	/**
	 * Replaces the menu. The view's own layout params are kept.
	 */
	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	/**
	 * LEFT or RIGHT: the side the menu is on.
	 */
	public void setMode(int mode) {
		mMode = mode;
		// The params are the FrameLayout ones set in the constructor, so the cast holds; the
		// gravity moves the menu to the right or left edge.
		LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
		lp.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		mMenu.setLayoutParams(lp);
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/**
	 * Width of the menu, and how far the content slides to reveal it.
	 */
	public void setBehindWidth(int width) {
		mBehindWidth = width;
		LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
		lp.width = width;
		mMenu.setLayoutParams(lp);
		// While the menu is open the content jumps straight to the new offset, so the visible
		// strip matches the new width at once.
		if (mMenuShowing) {
			mScroller.abortAnimation();
			mContent.scrollTo(menuScrollX(), 0);
		}
	}

	/**
	 * How much the revealed menu is darkened while still mostly covered: 0 none, 1 black when
	 * closed.
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/**
	 * The shadow is drawn along the content's edge, over the menu.
	 */
	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mMenu.setVisibility(View.VISIBLE);
		slideTo(menuScrollX());
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuScrollX() {
		// A positive scroll moves the content left and uncovers the right edge; example: width 300
		// gives 300 for RIGHT and -300 for LEFT.
		return mMode == RIGHT ? mBehindWidth : -mBehindWidth;
	}

	private void slideTo(int x) {
		int startX = mContent.getScrollX();
		mScroller.abortAnimation();
		// Starting from the current scroll lets a slide reverse midway; example: from -120 a slide
		// to 0 moves +120 over the full duration.
		mScroller.startScroll(startX, 0, x - startX, 0, SLIDE_DURATION);
		// invalidate leads to a draw, which calls computeScroll to advance the animation one
		// frame.
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mContent.scrollTo(mScroller.getCurrX(), 0);
			invalidate();
		} else if (!mMenuShowing && mContent.getScrollX() == 0) {
			// Hidden once covered, so touches the content leaves cannot reach it.
			mMenu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int offset = mContent.getScrollX();
		// Nothing to add while the content fully covers the menu.
		if (offset == 0) {
			return;
		}
		// Edge of the content on screen; the menu shows between it and the side of the view.
		int edge = offset > 0 ? getWidth() - offset : -offset;
		// Example: width 1000 with offset 300 gives edge 700 and the strip 700 to 1000; offset
		// -300 gives edge 300 and the strip 0 to 300.
		int menuLeft = offset > 0 ? edge : 0;
		int menuRight = offset > 0 ? getWidth() : edge;
		// The width check keeps the division below from dividing by zero before setBehindWidth is
		// called.
		if (mFadeDegree > 0 && mBehindWidth > 0) {
			// closed is 1 when the menu is covered and 0 when it is fully open; example: offset
			// 150 of 300 with degree 0.6 gives alpha 255*0.6*0.5 = 76.
			float closed = 1 - Math.min(1f, Math.abs(offset) / (float) mBehindWidth);
			// Only the alpha byte is set, so the overlay is black at that opacity.
			mFadePaint.setColor(((int) (255 * mFadeDegree * closed) << 24));
			canvas.drawRect(menuLeft, 0, menuRight, getHeight(), mFadePaint);
		}
		if (mShadowDrawable != null && mShadowWidth > 0) {
			// The shadow lies on the menu side of the edge: to its right when the menu is on the
			// right, to its left otherwise.
			if (offset > 0) {
				mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			} else {
				mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			}
			mShadowDrawable.draw(canvas);
		}
	}

	private boolean isOnContent(MotionEvent ev) {
		// Uses the full behind width rather than the current scroll; example: with width 1000,
		// behind width 300 and LEFT, x of 300 or more counts as content.
		return mMode == RIGHT ? ev.getX() < getWidth() - mBehindWidth : ev.getX() >= mBehindWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking over the content's touches keeps its children from reacting while the menu is
		// open.
		if (mMenuShowing && isOnContent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMenuShowing && isOnContent(ev)) {
			// Every event on the content is consumed, but only the release closes the menu.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
