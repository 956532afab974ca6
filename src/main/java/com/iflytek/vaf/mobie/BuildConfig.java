package com.iflytek.vaf.mobie;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
