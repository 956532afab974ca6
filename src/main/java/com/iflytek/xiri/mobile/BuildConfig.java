package com.iflytek.xiri.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
