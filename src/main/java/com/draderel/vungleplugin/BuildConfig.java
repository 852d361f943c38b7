package com.draderel.vungleplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
