/*
 * What ApkScanner reads from an apk file.
 */
package com.mellario.pay;

public class ApkFileInfo {

    public int versionCode;
}
