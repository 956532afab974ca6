package com.iflytek.vaf.mobie;

import android.annotation.SuppressLint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyLog implements Thread.UncaughtExceptionHandler {
    @SuppressLint({"SdCardPath"})
    private static final String XIRI_MOBILE_LOG_FILE = "/mnt/sdcard/xirimobile.txt";
    public static final boolean isDebug = false;
    private static File mFile = null;
    private static BufferedWriter mWriter = null;
    private static MyLog myLog = null;

    public static MyLog getInstance() {
        if (myLog == null) {
            myLog = new MyLog();
        }
        return myLog;
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    private static void Log(String tag, String msg) {
    }

    private String getErrorInfo(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String errorinfo = getErrorInfo(ex);
        Log("" + thread.getId(), errorinfo);
    }
}
