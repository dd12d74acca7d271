/*
 * Stand-in for com.tencent.open.utils.Global of the Tencent open SDK (not served by any registry):
 * holds the application context that the SDK's file log tracer asks for its package name and
 * files folder.
 */
package com.tencent.open.utils;

import android.content.Context;

import java.io.File;

public final class Global {
    private static Context context;

    private Global() {
    }

    public static void setContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static String getPackageName() {
        return context == null ? "" : context.getPackageName();
    }

    public static File getFilesDir() {
        return context == null ? null : context.getFilesDir();
    }
}
