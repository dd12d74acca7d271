/*
 * Builds the class loader for a plugin APK stored in the repo, or returns the one already cached
 * in HOLDER's impl map. To build one, it resolves the APK path and checks that the file exists. It
 * optionally verifies the APK's signature and prepares the dexout and lib directories. The new
 * loader's parent is the master loader.
 */
package com.mellario.plugin.impl;

import android.text.TextUtils;
import android.util.Log;

import com.mellario.plugin.api.IPluginClassLoader;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.util.Constants;
import com.mellario.plugin.api.util.PluginUtil;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * 插件的ClassLoader，按插件ID缓存
 */
public class PluginClassLoader extends DexClassLoader implements IPluginClassLoader {

    private static final String TAG = "PluginClassLoader";

    @Override
    public DexClassLoader getSelf() {
        return this;
    }

    public PluginClassLoader(final String apk, final String odexPath, final String nativeLibPath,
            final ClassLoader parent) {
        super(apk, odexPath, nativeLibPath, parent);
        if (Constants.DEBUG) {
            Log.i(TAG,
                    String.format("初始化PluginClassLoader.路径为：%s. 父ClassLoader为: %s", apk, parent));
        }
    }

    public static IPluginClassLoader createOrGetClassLoader(final PluginDescription pluginInfo,
            final IPluginClassLoader masterClassLoader) {

        // The cache is keyed by plugin ID only, so a later call with another version of the same
        // ID gets the loader that was built first.
        IPluginClassLoader loader = HOLDER.getImpl(pluginInfo.getPluginId());

        if (loader == null) {
            if (Constants.DEBUG) {
                Log.i(TAG, "开始初始化插件对应的ClassLoader." + pluginInfo.getPluginId());
            }

            final String path = PluginUtil.getPluginRepoPath();
            final File repo = new File(path);
            if (!repo.isDirectory()) {
                throw new RuntimeException("插件对应的Repo路径 " + path + "不存在");
            }

            final File pluginPath = new File(repo, pluginInfo.getPluginId() + File.separator
                    + pluginInfo.getVersion());
            // For ID p, version 2 and md5 abc, the APK is repo/p/2/abc.apk; with an empty md5 it
            // is repo/p/2/1.apk.
            final File pluginDex = new File(pluginPath,
                    TextUtils.isEmpty(pluginInfo.getMd5()) ? "1.apk"
                            : pluginInfo.getMd5() + ".apk");

            if (Constants.DEBUG)
                Log.d(TAG, "插件路径为" + pluginDex.getAbsolutePath());
            if (!pluginDex.isFile()) {
                throw new RuntimeException(String.format("插件 %s 对应的APK路径 %s不存在",
                        pluginInfo.getPluginId(), pluginDex.getAbsolutePath()));
            }

            // 校验插件签名
            if (!Constants.DEBUG && Constants.VERIFY_SIGNATURE) {
                // Verification runs only in non-debug builds with VERIFY_SIGNATURE set.
                SignatureUtil.verifySignature(pluginDex.getAbsolutePath());
            }

            final File odexPath = new File(pluginPath, "dexout");
            // A plain file with this name is deleted so the directory can be created in its place.
            // The loader writes optimized dex here, and native libraries are looked up in the lib
            // directory below.
            if (odexPath.exists() && odexPath.isFile()) {
                odexPath.delete();
            }
            if (!odexPath.exists()) {
                odexPath.mkdirs();
            }

            final File libPath = new File(pluginPath, "lib");
            if (libPath.exists() && libPath.isFile()) {
                libPath.delete();
            }
            if (!libPath.exists()) {
                libPath.mkdirs();
            }

            // The parent is the master loader's underlying DexClassLoader, so standard
            // parent-first delegation resolves shared classes there before looking in the plugin
            // APK.
            loader = new PluginClassLoader(pluginDex.getAbsolutePath(), odexPath.getAbsolutePath(),
                    libPath.getAbsolutePath(), masterClassLoader.getSelf());
            HOLDER.getImplMap().put(pluginInfo.getPluginId(), loader);
        }
        return loader;
    }

}
