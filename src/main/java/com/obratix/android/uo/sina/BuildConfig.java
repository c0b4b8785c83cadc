package com.obratix.android.uo.sina;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
