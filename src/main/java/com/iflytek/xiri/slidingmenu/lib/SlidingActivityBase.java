/*
 * Declares the operations of an activity with a sliding menu: setting the view behind the content,
 * reaching the SlidingMenu, switching between content, main menu and secondary menu, and enabling
 * sliding of the action bar.
 */
package com.iflytek.xiri.slidingmenu.lib;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base interface for SlidingActivity
 */
public interface SlidingActivityBase {
	
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    public void setBehindContentView(View view);

    public void setBehindContentView(int layoutResID);

    public SlidingMenu getSlidingMenu();

    public void toggle();

    public void showContent();

    public void showMenu();

    public void showSecondaryMenu();

    public void setSlidingActionBarEnabled(boolean b);
}
