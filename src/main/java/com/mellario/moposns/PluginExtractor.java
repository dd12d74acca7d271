/*
 * Copies bundled plugin APKs and a description file from the "pluginApk" assets folder into "repo"
 * under the app's internal files directory. It then stores the app version code in default
 * SharedPreferences so later calls can skip the copy. The chain is unpackPlugins, then
 * unpackPlugins_, then extractPlugins, which calls loadPluginList to read one plugin name per line
 * from pluginApk/plugin.list. Each name's 1.apk is copied to repo/<name>/1.apk. New directories
 * and copied files get "chmod 755" through a shell command. All state is static, and unpackPlugins
 * is synchronized on the class.
 */
package com.mellario.moposns;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mellario.moposns.api.bean.AppInfo;
import com.mellario.plugin.api.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PluginExtractor {
    private static final String tag = PluginExtractor.class.getSimpleName();
    /**
     * Set by the first getPrefs call and reused afterwards; isUnpacked and saveVersion read it
     * directly, so getPrefs must have run first.
     */
    private static SharedPreferences prefs;

    /**
     * Filled by loadPluginList; extractPlugins copies one folder for each entry.
     */
    private final static List<String> pluginList = new ArrayList<String>();
    /**
     * Set true when an unpack starts and false when it fails with an IOException.
     */
    private volatile static boolean is_extracting = false;

    private static SharedPreferences getPrefs(Context context) {// 获取系统配置文件
        // 以便于存储程序信息
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    /**
     * copy assets 目录中的插件压缩包到安装包目录
     */
    private static void copyAssetFile(Context context, File tarDir, String srcFileName, String tarFileName) throws IOException {
        // Both names are relative: srcFileName is inside assets and tarFileName inside tarDir.
        // extractPlugins passes the files directory with paths such as "repo/<name>/1.apk".
        InputStream is = context.getAssets().open(srcFileName);
        if (is != null) {
            File f = new File(tarDir, tarFileName);
            if (f != null && f.exists()) {
                Log.d("DEBUG", "旧文件存在，删除.");
                f.delete();
            }
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(f);
                int n = 0;
                // Copies in 1 KB chunks, writing only the n bytes actually read, so the last
                // partial chunk is not padded.
                byte[] b = new byte[1024];
                while ((n = is.read(b)) != -1) {
                    os.write(b, 0, n);
                }
            } finally {
                is.close();
                if (os != null) {
                    os.close();
                }
            }
            chmodFile(f);
        }
    }

    /**
     * 解压
     * 
     * @param context
     * @param assetSourceDir
     *            assets插件文件资源目录（比如：assets/plugins目录）
     * @param targetPath
     *            要解压到壳子安装包目录路径
     */
    private static void extractPlugins(Context context, String assetSourceDir, String targetPath) throws IOException {
        // Targets live under internal storage, resolved against getFilesDir.
        File repo = context.getFilesDir();
        loadPluginList(context);
        File f = null;
        try {
            // With an empty or unreadable plugin.list nothing is copied, not even the description,
            // yet the caller still saves the version.
            if (pluginList.size() > 0 && pluginList.size() > 0) {
                // 创建插件目标目录
                File dir = new File(repo, targetPath);
                // The permission change is applied only when the directory is newly created here.
                if (dir != null && !dir.exists()) {
                    boolean created = dir.mkdirs();
                    Log.e("DEBUG", String.format("创建路径%s结果为%s", dir.getAbsoluteFile(), Boolean.valueOf(created)));
                    chmodFile(dir);
                }
                for (String item : pluginList) {
                    // copy assets中的apk到壳子安装包目录
                    String assetsSubDir = assetSourceDir + "/" + item;
                    String targetSub = targetPath + "/" + item;

                    // 创建插件临时的子目录
                    f = new File(repo, targetSub);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    // Each plugin folder must contain an asset named 1.apk. A missing one throws
                    // and stops the loop, leaving the plugins before it already copied.
                    copyAssetFile(context, repo, assetsSubDir + "/1.apk", targetSub + "/1.apk");
                }
                // 拷贝插件描述文件
                copyAssetFile(context, repo, assetSourceDir + "/plugin.description", targetPath + "/plugin.description");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so unpackPlugins_ skips saveVersion and the next call tries again.
            throw e;
        }
    }

    // 调试模式、强制解压或程序版本与上次解压时不同时，才释放assets目录下的插件文件和描述文件
    public static synchronized void unpackPlugins(Context context, boolean forceUnpack) {
        getPrefs(context);
        // For example, a stored value of 0 (never unpacked) against version code 12 triggers a
        // copy. After success 12 is stored, and later calls with code 12 skip unless DEBUG or
        // forceUnpack is set. Failures are only logged here.
        if (Constants.DEBUG || forceUnpack || !isUnpacked()) {
            Log.d(tag, "freePluginApkToPluginDir 开始解压文件");
            try {
                unpackPlugins_(context);
            } catch (IOException e) {
                is_extracting = false;
                e.printStackTrace();
            }
        } else {
            Log.d(tag, "freePluginApkToPluginDir 不需要解压文件");
        }
    }

    private static boolean isUnpacked() {
        // A missing key reads as 0, so a version code of 0 matches even before any copy.
        int ver = prefs.getInt("freeedVer", 0);
        return ver == AppInfo.getVersionCode();
    }

    private static boolean chmodFile(File f) {
        boolean result = false;
        if (f != null && f.exists()) {
            try {
                String command = "chmod 755 " + f.getAbsolutePath();
                Runtime runtime = Runtime.getRuntime();
                // exec starts the process and returns without waiting, so true means the command
                // was launched, not that the permissions changed.
                runtime.exec(command);
                result = true;
            } catch (IOException e) {
                Log.i("DEBUG", "chmod fail!!!!");
                e.printStackTrace();
            }
        } else {
            Log.d("DEBUG", "chmodFile file exist not!");
        }
        return result;
    }

    private static void unpackPlugins_(Context context) throws IOException {
        is_extracting = true;
        extractPlugins(context, "pluginApk", "repo");
        // Reached only when extractPlugins returned normally.
        saveVersion();
    }

    private static void saveVersion() {
        SharedPreferences.Editor edit = prefs.edit();
        int ver = AppInfo.getVersionCode();
        edit.putInt("freeedVer", ver);
        // commit writes the preference synchronously before returning.
        edit.commit();
    }

    private static void loadPluginList(Context context) {
        try {
            // Each line becomes one plugin name, used as a subfolder under both pluginApk and
            // repo.
            InputStream is = context.getAssets().open("pluginApk/plugin.list");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();
            while (line != null) {
                pluginList.add(line);
                line = br.readLine();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
