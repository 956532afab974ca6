/*
 * Shows text in one shared Toast and hides it on its own timer. Each show call removes the pending
 * hide, reuses the existing toast or creates one, and sets its gravity. It then schedules the hide
 * again and shows the toast, so quick successive calls update a single toast instead of queuing
 * several. All state is static, and the Handler binds to the Looper of the thread that first loads
 * the class, so the hide runs on that thread.
 */
package com.iflytek.xiri.mobile.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 自定义toast类，可以控制toast显示的时间，解决短时间出现多个toast，而导致不能关闭的问题
 */
public class MyToast {
    private static final String TAG = "MyToast";

    // 可以借鉴Toast的方法， 使用一些常量来表示时间的长短
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    // 默认的显示长短
    public static final int LENGTH_SHORT_DURATION = 200;
    /**
     * Milliseconds before the hide, chosen when duration is LENGTH_SHORT or LENGTH_LONG.
     */
    public static final int LENGTH_LONG_DURATION = 300;
    // 用于延时关闭Toast的Handler
    private static Handler handler = new Handler();
    // 用于消失的Toast的Runnable
    private static Runnable run = new Runnable() {
        // Cancels whichever toast the static field holds when the delay ends.
        public void run() {
            toast.cancel();
        }
    };

    // 需要跟踪的Toast
    private static Toast toast;

    /**
     * 用于代替原生的Toast
     *
     * @param cxt
     *            上下文
     * @param sequence
     *            显示的文本
     * @param duration
     *            显示的时间
     * @param isShowAtMiddle
     *            是否屏幕居中显示
     */
    private static void toast(Context cxt, CharSequence sequence,
            int duration, boolean isShowAtMiddle) {
        // 移除之前的执行
        handler.removeCallbacks(run);

        // Maps the two constants to delays; any other value is used as milliseconds. For example,
        // 0 becomes 200 ms, while 1500 stays 1500 ms.
        switch (duration) {
        case LENGTH_SHORT:
            duration = LENGTH_SHORT_DURATION;
            break;
        case LENGTH_LONG:
            duration = LENGTH_LONG_DURATION;
            break;
        default:
            // 保持duration不变
            break;
        }

        if (toast != null) {
            toast.setText(sequence);

        } else {
            // Only the first call creates the toast and keeps that first context. makeText gets
            // the converted millisecond value here, and later calls change only the text.
            toast = Toast.makeText(cxt, sequence, duration);
        }
        if (isShowAtMiddle) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.BOTTOM, 0, 0);
        }

        // Scheduled just before show, so the hide delay counts from this call.
        handler.postDelayed(run, duration);
        toast.show();
        Log.d(TAG, "<====toast.show");
    }

    /**
     * @param ctx
     *            上下文
     * @param sequence
     *            显示的文本
     * @param duration
     *            显示的时间
     *  @param isShowAtMiddle
     *            是否屏幕居中显示
     * @throws NullPointerException
     */
    public static void show(Context ctx, CharSequence sequence, int duration, boolean isShowAtMiddle)
            throws NullPointerException {
        if (ctx == null) {
            throw new NullPointerException("The ctx is null!");
        }
        toast(ctx, sequence, duration, isShowAtMiddle);
    }

    /**
     * Affects only a toast that already exists; before the first show it does nothing, and the
     * next show sets gravity again anyway.
     */
    public static void setGravity(int gravity, int xOffset, int yOffset){
        if(toast !=null){
            // 设置 gravity
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }
}
