/*
 * Static fields live as long as the process, so the saved grid position starts again at 0 after a
 * restart.
 */
package com.iflytek.xiri.mobile.util;

/**
 * Values shared between activities. scrollPos and scrollTop keep the app grid's first visible
 * position and its offset, so the grid reopens where it was left.
 */
public class Constants {
    public static int scrollPos = 0;
    public static int scrollTop = 0;
}
