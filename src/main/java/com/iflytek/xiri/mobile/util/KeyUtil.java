/*
 * Simulates remote-control key presses that repeat while a key is held, sending each key through
 * RemoteVAF.sendKey. A private thread runs its own Looper, and its Handler maps each message code
 * to one key. Handling a code sends the key and re-posts the same code 200 ms later, so the key
 * repeats until that code is removed. The public press methods post the code when isDown is true
 * and call stopKey when it is false; release clears every code and ends the thread. The
 * constructor waits until the handler exists, so the press methods never find it null afterwards.
 */
package com.iflytek.xiri.mobile.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.iflytek.vaf.mobie.RemoteVAF;

/**
 * 模拟遥控器按键发送类 send key
 */
public class KeyUtil {
    private final String TAG = "KeyUtil";
    /**
     * Each code stands for one held key, and stopKey removes repeats by this value, so all eight
     * codes must stay distinct.
     */
    private final int MSG_KEY_DOWN_PRESS = 0x1004;// 向下长按
    private final int MSG_KEY_UP_PRESS = 0x1005;// 向上长按
    private final int MSG_KEY_LEFT_PRESS = 0x1006;// 向左长按
    private final int MSG_KEY_RIGHT_PRESS = 0x1007;// 向右长按

    private final int MSG_VOL_UP_PRESS = 0x1013;// 音量+
    private final int MSG_VOL_DOWN_PRESS = 0x1014;// 音量-
    private final int MSG_PAGE_DOWN_PRESS = 0x1015;// 下一页
    private final int MSG_PAGE_UP_PRESS = 0x1016;// 上一页

    /**
     * Delay before each repeat: a key held for one second is sent at 0, 200, 400, 600 and 800 ms,
     * and also at 1000 ms if the release is handled after that.
     */
    private final int TIME_KEY_LONG = 200; //按键消息发送时延200ms

    /**
     * Assigned on the key thread and read by the constructor's wait loop and by callers' threads;
     * volatile makes the assignment visible to them.
     */
    private volatile Handler mThreadHandler = null;

    private Thread mKeyThread = new Thread(new Runnable() {
        public void run() {// 按键线程：创建消息循环，长按时按固定间隔重复发送按键
            // new Handler() with no argument binds to the current thread's Looper, so prepare must
            // come first or creating the handler would throw.
            Looper.prepare();
            mThreadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.e(TAG, "mThreadHandler: " + msg.what);
                    switch (msg.what) {

                        case MSG_KEY_DOWN_PRESS:// 向下长
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
                            // This re-post makes the key repeat; the chain runs until stopKey or
                            // release removes this code from the queue.
                            mThreadHandler.sendEmptyMessageDelayed(MSG_KEY_DOWN_PRESS, TIME_KEY_LONG);
                           break;
                        case MSG_KEY_UP_PRESS:
                            // 向上长
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_DPAD_UP);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_KEY_UP_PRESS, TIME_KEY_LONG);
                            break;
                        case MSG_KEY_LEFT_PRESS:// 向左长
                        	Log.e(TAG, "pressleft");
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_KEY_LEFT_PRESS, TIME_KEY_LONG);
                            break;
                            
                        case MSG_KEY_RIGHT_PRESS:// 向右长
                        	Log.e(TAG, "MSG_KEY_RIGHT_PRESS");
                        	RemoteVAF.sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_KEY_RIGHT_PRESS, TIME_KEY_LONG);
                            break;
                        case MSG_VOL_UP_PRESS: // vol+
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_VOL_UP_PRESS, TIME_KEY_LONG);
                            break;
                        case MSG_VOL_DOWN_PRESS: // vol-
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_VOL_DOWN_PRESS, TIME_KEY_LONG);
                            break;
                        case MSG_PAGE_DOWN_PRESS: // page down
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_PAGE_DOWN);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_PAGE_DOWN_PRESS, TIME_KEY_LONG);
                            break;
                        case MSG_PAGE_UP_PRESS: // page up
                            RemoteVAF.sendKey(KeyEvent.KEYCODE_PAGE_UP);
                            mThreadHandler.sendEmptyMessageDelayed(MSG_PAGE_UP_PRESS, TIME_KEY_LONG);
                            break;

                        default:
                            // Runnables posted by stopKey run as message callbacks and never reach
                            // this switch, so only unknown codes arrive here.
                            super.handleMessage(msg);
                            break;
                    }
                }
            };

            // Blocks this thread while it handles messages, until release quits the Looper.
            Looper.loop();// 打开消息循环，并等待接收消息
        }
    });

    public KeyUtil() {
        // Each instance owns its own key thread and message queue. The key methods need the
        // thread's handler, so the constructor returns only once it exists.
        mKeyThread.start();
        while (mThreadHandler == null) {
            // Gives up the CPU while the key thread has not yet assigned the handler.
            Thread.yield();
        }
    }
    
    // vol down
    public void keyVolDownPress(boolean isDown) {
        // A press posts the code at once, so the first key goes out without delay. A second press
        // before the release starts a second repeat chain for the same code, doubling the send
        // rate. Every press method follows this pattern.
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_VOL_DOWN_PRESS);
        } else {
            stopKey(MSG_VOL_DOWN_PRESS);
        }
    }

    // vol up
    public void keyVolUpPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_VOL_UP_PRESS);
        } else {
            stopKey(MSG_VOL_UP_PRESS);
        }
    }

    // up pre page
    public void keyPageUpPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_PAGE_UP_PRESS);
        } else {
            stopKey(MSG_PAGE_UP_PRESS);
        }
    }

    // down page down
    public void keyPageDownPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_PAGE_DOWN_PRESS);
        } else {
            stopKey(MSG_PAGE_DOWN_PRESS);
        }
    }

    //向上长
    public void keyUPPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_KEY_UP_PRESS);
        } else {
            stopKey(MSG_KEY_UP_PRESS);
        }
    }

    //向下长
    public void keyDownPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_KEY_DOWN_PRESS);
        } else {
            stopKey(MSG_KEY_DOWN_PRESS);
        }
    }

    //向左长
    public void keyLeftPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_KEY_LEFT_PRESS);
        } else {
            stopKey(MSG_KEY_LEFT_PRESS);
        }
    }

    //向右长
    public void keyRightPress(boolean isDown) {
        if(isDown) {
            mThreadHandler.sendEmptyMessage(MSG_KEY_RIGHT_PRESS);
        } else {
            stopKey(MSG_KEY_RIGHT_PRESS);
        }
    }

    /**
     * Removes a held key's repeats on the key thread, after any handleMessage in progress there
     * has re-posted, so a release never leaves a repeat behind.
     */
    private void stopKey(final int what) {
        mThreadHandler.post(new Runnable() {
            public void run() {
                // Drops every pending message with this code, so one release also ends a second
                // chain started by a repeated press.
                mThreadHandler.removeMessages(what);
            }
        });
    }

    /**
     * 释放资源
     */
    public void release() {
        // A null token removes pending messages of every code, so all held keys stop repeating.
        // Quitting the looper ends the key thread; the instance is not used after this.
        mThreadHandler.removeCallbacksAndMessages(null);
        // Messages sent after quit are not delivered, so presses on a released instance send no
        // keys.
        mThreadHandler.getLooper().quit();
    }
}
