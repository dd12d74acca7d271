/*
 * Locates, copies and prunes versioned plugin apks and loads native libraries for the payment
 * code. A plugin's version is read from its file name by dropping everything up to the last
 * underscore, every "apk", every v or V and every dot, so pay_v1.2.apk reads as 12. findLatestApk
 * keeps only the newest matching apk in a directory. pickPluginApk compares the versions found in
 * the external plugins dir, the app files dir and the assets. copyAssetApk writes a bundled asset
 * out when no usable copy exists. Native libraries come from the files dir, then the classpath,
 * then the app lib dir.
 */
package com.mellario.pay;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChannelInfo {
    private static Logger log = Logger.getLogger("[SkyPayApkLoad]");

    /**
     * Copies the bundled asset whose name matches prefix into a plugin directory and returns that
     * directory, or null when no asset matches or every copy fails. The external plugins dir is
     * used only when it holds no matching apk with a version above zero. Otherwise, or when that
     * copy fails, the asset goes into the app files dir.
     */
    public static String resolvePluginDir(Context context, String prefix) {
        String assetName = PayUtils.findAssetName(context, prefix);
        if (assetName == null) {
            return null;
        }
        String externalStoragePath = PayUtils.getExternalStoragePath();
        int externalVersion = 0;
        if (externalStoragePath != null) {
            String apk = findLatestApk(String.valueOf(externalStoragePath) + "Android/data/com.mellario.pay.app/plugins/", prefix);
            // As a side effect, findLatestApk deletes every older or zero-version copy in that
            // dir, so this lookup leaves at most one matching apk there.
            if (!(apk == null || (apk = apk.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "")) == null)) {
                externalVersion = PayUtils.parseIntSafe(apk);
            }
        }
        // A nonzero external version skips this branch and falls through to the files dir copy
        // below, even though an external apk exists.
        if (externalVersion == 0 && externalStoragePath != null) {
            String rootDir = String.valueOf(externalStoragePath) + "Android/data/com.mellario.pay.app/plugins/";
            if (copyAssetApk(context, rootDir, false, assetName)) {
                return rootDir;
            }
        }
        // The internal copy goes through openFileOutput, which writes under getFilesDir, so root
        // must be the files dir for the returned path to match the written file.
        String root = String.valueOf(context.getFilesDir().getAbsolutePath()) + File.separator;
        if (copyAssetApk(context, root, true, assetName)) {
            return root;
        }
        return null;
    }

    /**
     * Returns the full path of the chosen pay plugin apk, not a directory, or null.
     */
    public static String resolveDefaultPluginDir(Context context, boolean preferInstalled) {
        return pickPluginApk(context, PluginLoader.getPayPrefix(), preferInstalled);
    }

    /**
     * Compares the plugin versions on external storage, in the files dir and in the assets
     * and returns the path of the installed apk to use, or null.
     */
    private static String pickPluginApk(Context context, String prefix, boolean preferInstalled) {
        String externalApk = null;
        String internalApk = null;
        int externalVersion = 0;
        int internalVersion = 0;
        int assetVersion = 0;
        String storagePath = PayUtils.getExternalStoragePath();
        // A version stays 0 when a location has no matching apk; Integer.parseInt throws
        // NumberFormatException if a name strips down to an empty or non-numeric string.
        if (storagePath != null) {
            externalApk = findLatestApk(String.valueOf(storagePath) + "Android/data/com.mellario.pay.app/plugins/", prefix);
            if (externalApk != null) {
                String version = externalApk.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
                if (version != null) {
                    externalVersion = Integer.parseInt(version);
                }
            }
        }
        if (context != null) {
            String rootDir = String.valueOf(context.getFilesDir().getAbsolutePath()) + File.separator;
            if (rootDir != null) {
                internalApk = findLatestApk(rootDir, prefix);
                String version;
                if (internalApk != null && (version = internalApk.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "")) != null) {
                    internalVersion = Integer.parseInt(version);
                }
            }
        }
        // The asset version is read from its name only; nothing is copied here.
        if (context != null) {
            String assetName = PayUtils.findAssetName(context, prefix);
            if (assetName != null) {
                String assetApkVersion = assetName.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
                if (assetApkVersion != null) {
                    assetVersion = Integer.parseInt(assetApkVersion);
                }
            }
        }
        // With preferInstalled, any external apk is returned first, then any internal one,
        // whatever the asset's version.
        if (preferInstalled) {
            if (externalVersion != 0 && externalApk != null) {
                return externalApk;
            }
            if (internalVersion != 0 && internalApk != null) {
                return internalApk;
            }
        }
        // A newer bundled asset wins over installed copies unless the flag is set
        if (assetVersion > internalVersion && assetVersion > externalVersion && !PayUtils.enabled) {
            return null;
        }
        // Otherwise the higher installed version wins and a tie goes to external: external 5 and
        // internal 5 return the external path, external 3 and internal 5 the internal one, and
        // both 0 return null.
        if (externalVersion <= 0 || externalVersion < internalVersion) {
            return internalVersion > 0 ? internalApk : null;
        }
        return externalApk;
    }

    /** Returns the newest matching apk in the directory and deletes the older ones. */
    private static String findLatestApk(String dir, String prefix) {
        String apk = null;
        String[] names = new File(dir).list();
        if (names == null || names.length == 0) {
            return null;
        }
        // version holds the best version seen so far and starts at 0, so a matching file whose
        // parsed version is 0 or below is deleted rather than kept.
        int version = 0;
        for (String f : names) {
            if (f.startsWith(prefix) && f.endsWith(".apk")) {
                int myVersion = PayUtils.parseIntSafe(f.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", ""));
                // On a tie or a lower version, the current file is deleted and the previous best
                // is restored through f and myVersion, so the first of equal versions survives.
                // Otherwise the previous best is deleted (a no-op while it is null) and the
                // current file takes over.
                if (version >= myVersion) {
                    deleteOldApk(dir, f);
                    myVersion = version;
                    f = apk;
                } else {
                    deleteOldApk(dir, apk);
                }
                apk = f;
                version = myVersion;
            }
        }
        if (apk != null) {
            // The name is appended to dir directly, so dir must end with a separator.
            return String.valueOf(dir) + apk;
        }
        return apk;
    }

    /**
     * Loads liblocal and then libmylib through extractAndLoadLib, each checked against its
     * expected byte size; mylib is tried only after local succeeds. If either call returns false,
     * both libraries are loaded from the lib dir next to the cache dir, and only when both files
     * exist there.
     */
    public static void loadNativeLibs(Context ctx) {
        boolean ret = extractAndLoadLib(ctx, "local", 11680);
        if (ret ? !extractAndLoadLib(ctx, "mylib", 12156) : !ret) {
            String libDir = String.valueOf(ctx.getCacheDir().getParent()) + File.separator + "lib" + File.separator;
            String localLibPath = String.valueOf(libDir) + "liblocal" + ".so";
            String myLibPath = String.valueOf(libDir) + "libmylib" + ".so";
            File localFile = new File(localLibPath);
            File myFile = new File(myLibPath);
            if (localFile.isFile() && myFile.isFile()) {
                System.load(localLibPath);
                System.load(myLibPath);
            }
        }
    }

    /**
     * Loads lib<libName>.so from the files dir when a file of exactly size bytes is already there.
     * Any other length counts as absent: the library is copied again from the classpath resource,
     * which truncates the old file, and then loaded. Returns false when the resource is missing,
     * the file can't be created, or copying or loading throws an Exception. An Error thrown during
     * copy or load is rethrown after the streams are closed, and a load on the size-match path is
     * not caught at all.
     */
    private static boolean extractAndLoadLib(Context ctx, String libName, int size) {
        FileOutputStream fos = null;
        boolean ret = true;
        String fileName = "lib" + libName + ".so";
        String defaultPath = String.valueOf(ctx.getFilesDir().getAbsolutePath()) + File.separator + fileName;
        File libFile = new File(defaultPath);
        if (libFile.isFile() && libFile.length() == ((long) size)) {
            System.load(defaultPath);
        } else {
            InputStream localInputStream = PayUtils.class.getResourceAsStream("/com/mellario/pay/plugin/common/" + fileName);
            if (localInputStream == null) {
                ret = false;
            } else {
                File file = new File(defaultPath);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (Exception e) {
                        return false;
                    }
                }
                DataOutputStream dos = null;
                try {
                    fos = new FileOutputStream(file);
                    dos = new DataOutputStream(fos);
                    byte[] buf = new byte[512];
                    while (true) {
                        int read = localInputStream.read(buf);
                        if (read == -1) {
                            break;
                        }
                        dos.write(buf, 0, read);
                    }
                    // Loading happens before the streams are closed; DataOutputStream passes each
                    // write straight to the FileOutputStream, so the bytes are already in the
                    // file.
                    System.load(defaultPath);
                    try {
                        localInputStream.close();
                    } catch (Exception ignored) {
                    }
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    try {
                        localInputStream.close();
                    } catch (Exception ignored) {
                    }
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                    return false;
                } catch (Throwable th) {
                    try {
                        localInputStream.close();
                    } catch (Exception ignored) {
                    }
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                    throw th;
                }
            }
        }
        return ret;
    }

    /**
     * Copies asset apkName to dir + apkName, deleting any existing file first, and returns true
     * once the whole stream is written. When internal is true the data goes through
     * openFileOutput, which writes under the files dir rather than dir, so callers pass the files
     * dir for the two to agree. On IOException the partial file at dir + apkName is deleted and
     * false is returned.
     */
    private static boolean copyAssetApk(Context context, String dir, boolean internal, String apkName) {
        FileOutputStream fos = null;
        InputStream in = null;
        File f = null;
        try {
            in = context.getAssets().open(apkName);
            if (in == null) {
                return false;
            }
            DownloadUtil.ensureDir(dir);
            f = new File(String.valueOf(dir) + apkName);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            if (internal) {
                fos = context.openFileOutput(apkName, Context.MODE_PRIVATE);
            } else {
                fos = new FileOutputStream(f);
            }
            byte[] buffer = new byte[1024];
            while (true) {
                int k = in.read(buffer);
                // The loop stops at end of stream (-1), and also on a read of 0 bytes.
                if (k <= 0) {
                    break;
                }
                fos.write(buffer, 0, k);
            }
            return true;
        } catch (IOException e) {
            if (f != null) {
                f.delete();
            }
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the app UI asset into the files dir and returns that dir, or null when no asset
     * matches or the copy fails.
     */
    public static String resolveAssetPluginDir(Context context) {
        String assetName = PayUtils.findAssetName(context, PluginLoader.getAppUiPrefix());
        if (assetName == null) {
            return null;
        }
        String root = String.valueOf(context.getFilesDir().getAbsolutePath()) + File.separator;
        if (copyAssetApk(context, root, true, assetName)) {
            return root;
        }
        return null;
    }

    /**
     * Deletes the apk and its sibling with .apk replaced by .dex; a null dir or name does nothing,
     * which lets findLatestApk pass its initial null best.
     */
    private static void deleteOldApk(String peerDir, String apk) {
        if (!(peerDir == null || apk == null)) {
            File f = new File(String.valueOf(peerDir) + apk);
            if (f.exists()) {
                f.delete();
            }
            File df = new File(String.valueOf(peerDir) + apk.replace(".apk", ".dex"));
            if (df.exists()) {
                df.delete();
            }
        }
    }

    /**
     * Returns the newer installed pay apk path, or null when the asset is newer and
     * PayUtils.enabled is false.
     */
    public static String resolveStoredPluginDir(Context context) {
        return pickPluginApk(context, PluginLoader.getPayPrefix(), false);
    }

    /**
     * Same choice as above, for apks with the app UI prefix.
     */
    public static String resolveStoredAssetPluginDir(Context context) {
        return pickPluginApk(context, PluginLoader.getAppUiPrefix(), false);
    }
}
