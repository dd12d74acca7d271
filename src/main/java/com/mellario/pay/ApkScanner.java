/*
 * Reads the package information of an apk file that is not installed.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ApkScanner {

    private final Context context;

    public ApkScanner(Context context) {
        this.context = context;
    }

    /**
     * Flags are PackageManager GET_* flags; returns null when the file can't be parsed as an apk.
     */
    public ApkFileInfo scan(String path, int flags) {
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(path, flags);
        if (pi == null) {
            return null;
        }
        ApkFileInfo info = new ApkFileInfo();
        info.versionCode = pi.versionCode;
        return info;
    }
}
