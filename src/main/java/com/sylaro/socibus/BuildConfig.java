package com.sylaro.socibus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
