package com.zendavex.iworldphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
