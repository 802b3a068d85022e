package com.mirarex.pbandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
