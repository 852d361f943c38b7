package com.draderel.subwaysurf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
