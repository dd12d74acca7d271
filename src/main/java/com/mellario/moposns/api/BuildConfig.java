package com.mellario.moposns.api;

public final class BuildConfig {
    public static boolean DEBUG = false;
}
