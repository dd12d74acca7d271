/*
 * Keeps two process-wide dex class loaders, one for the pay plugin and one for the app-UI plugin,
 * each with the prefix and version used to build class names. initPayPrefix or initAppUiPrefix
 * must set the prefix from an asset name before loadPayClass or loadAppUiClass is called, and
 * those also need their loader built first. Versions are parsed from the plugin file name when a
 * loader is built. reset clears loaders, versions and the ready flag but keeps the prefixes.
 */
package com.mellario.pay;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginLoader {
    private static Logger log = Logger.forTag("[MellaRioPayDCL]");
    private static String payPackage = "com.mellario.pay";
    private static String appUiPackage = "com.mellario.appui";
    private static DexClassLoader payLoader = null;
    private static DexClassLoader appUiLoader = null;
    private static int payVersion = 0;
    private static String payPrefix = null;
    private static int appUiVersion = 0;
    private static String appUiPrefix = null;
    private static boolean ready = false;

    /**
     * Builds a separate loader that puts optimized dex in the app's private "dex" directory and
     * uses the app's class loader as parent; returns null if construction throws, and leaves the
     * shared loaders alone.
     */
    public static synchronized DexClassLoader createLoader(Context context,
            String path) {
        DexClassLoader dcl = null;

        try {
            File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
            dcl = new DexClassLoader(path, dexOutputDir.getAbsolutePath(),
                    null, context.getClassLoader());
        } catch (Exception e) {
        }

        return dcl;
    }

    /**
     * The name is prefix + ".v" + version + name, so prefix p, version 12 and name .A give
     * p.v12.A; with no pay loader built, the call on null throws NullPointerException.
     */
    public static Class<?> loadPayClass(String name)
            throws ClassNotFoundException {
        String cName = payPrefix + ".v" + payVersion + name;

        return payLoader.loadClass(cName);
    }

    public static String initPayPrefix(Context context) {
        if (payPrefix == null) {
            payPrefix = extractPrefix(context, payPackage);
        }

        return payPrefix;
    }

    /**
     * Prefixes survive a reset, so the init methods need not run again afterwards.
     */
    public static synchronized void reset() {
        payLoader = null;
        appUiLoader = null;
        payVersion = 0;
        appUiVersion = 0;
        ready = false;
    }

    public static synchronized void loadPayPlugin(Context context,
            String path, boolean force) {
        try {
            if (force || payLoader == null) {
                // Cleared first so that a failed construction leaves no loader rather than the old
                // one.
                payLoader = null;

                File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
                payLoader = new DexClassLoader(path,
                        dexOutputDir.getAbsolutePath(), null,
                        context.getClassLoader());
                // The version comes from the file name: pay_v1.2.apk becomes v1.2.apk, then v1.2.,
                // then 1.2., and finally 12.
                payVersion = PayUtils.parseIntSafe(new File(path).getName()
                        .replaceAll(".*_", "").replaceAll("apk", "")
                        .replaceAll("v|V", "").replaceAll("\\.", ""));
            }
        } catch (Exception e) {
        }
    }

    public static void setAppUiLoader(DexClassLoader loader) {
        appUiLoader = loader;
    }

    /**
     * Only stored and reported here; reset sets it back to false.
     */
    public static void setReady(boolean ready) {
        PluginLoader.ready = ready;
    }

    public static DexClassLoader getPayLoader() {
        return payLoader;
    }

    public static Class<?> loadAppUiClass(String name)
            throws ClassNotFoundException {
        String cName = appUiPrefix + ".v" + appUiVersion + name;

        return appUiLoader.loadClass(cName);
    }

    public static String initAppUiPrefix(Context context) {
        if (appUiPrefix == null) {
            appUiPrefix = extractPrefix(context, appUiPackage);
        }

        return appUiPrefix;
    }

    /**
     * The greedy pattern matches up to the last underscore, and the underscores are then removed,
     * so an asset named ab_cd_v3.apk gives abcd. A name with no underscore, or no asset at all,
     * gives null.
     */
    private static String extractPrefix(Context context, String pkgName) {
        String prefix = null;
        String assetName = PayUtils.findAssetName(context, pkgName);

        if (assetName != null) {
            Pattern pattern = Pattern.compile(".*" + "_");
            Matcher matcher = pattern.matcher(assetName);

            if (matcher.find()) {
                prefix = matcher.group(0);
                prefix = prefix.replaceAll("_", "");
            }
        }

        return prefix;
    }

    /**
     * Same steps as loadPayPlugin applied to the app-UI loader and version; force rebuilds even
     * when a loader exists.
     */
    public static synchronized void loadAppUiPlugin(Context context,
            String path, boolean force) {
        try {
            if (appUiLoader == null || force) {
                appUiLoader = null;

                File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
                appUiLoader = new DexClassLoader(path,
                        dexOutputDir.getAbsolutePath(), null,
                        context.getClassLoader());
                appUiVersion = PayUtils.parseIntSafe(new File(path).getName().replaceAll(".*_", "")
                        .replaceAll("apk", "").replaceAll("v|V", "")
                        .replaceAll("\\.", ""));
            }
        } catch (Exception e) {
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static String getPayPrefix() {
        return payPrefix;
    }

    public static int getPayVersion() {
        return payVersion;
    }

    public static int getAppUiVersion() {
        return appUiVersion;
    }

    public static String getAppUiPrefix() {
        return appUiPrefix;
    }

    public static DexClassLoader getAppUiLoader() {
        return appUiLoader;
    }
}
