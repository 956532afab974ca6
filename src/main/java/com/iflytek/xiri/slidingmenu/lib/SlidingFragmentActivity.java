/*
 * Routes an activity's content through a SlidingMenu. onCreate builds the menu, and every
 * setContentView form ends in the two-argument one, which puts the view in the menu's content slot
 * and attaches the menu to the window once. The setBehindContentView forms fill the menu slot the
 * same way, and the navigation calls forward to the menu. A subclass must call this onCreate
 * before setting any content, or the menu is still null.
 */
package com.iflytek.xiri.slidingmenu.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * The sliding menu becomes the window's content: setContentView puts the view above, and
 * setBehindContentView puts the menu behind it. The menu exists from onCreate on.
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;
	// The whole window content slides in any case; the choice is only kept.
	private boolean mSlidingActionBarEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so every later setContentView and setBehindContentView has a menu to fill.
		mSlidingMenu = new SlidingMenu(this);
	}

	/**
	 * The layout's root keeps the layout params its XML gives it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflating against the menu as parent, with attach false, reads the root's layout params
		// from the XML without adding the view anywhere yet.
		View view = getLayoutInflater().inflate(layoutResID, mSlidingMenu, false);
		setContentView(view, view.getLayoutParams());
	}

	@Override
	public void setContentView(View view) {
		// A view passed without params fills the whole content area.
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setContent(view);
		// Only the first call attaches the menu to the window; later calls replace just the
		// content inside it.
		if (mSlidingMenu.getParent() == null) {
			super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		// Inflated the same way as the content, so the XML's width and height reach the menu view.
		View view = getLayoutInflater().inflate(layoutResID, mSlidingMenu, false);
		setBehindContentView(view, view.getLayoutParams());
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * There is one menu only, so this shows it.
	 */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		mSlidingActionBarEnabled = b;
	}
}
