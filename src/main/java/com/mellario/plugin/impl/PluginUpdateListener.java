/*
 * Reacts to network connection callbacks by building a plugin description update URL from a prefix
 * and a package name, then starting a version check. The URL gets the "pgupd/update" path plus the
 * package name and today's date as year, month and day digits with no separators. The update
 * manager is given the URL first and then checks for updates on a new background thread.
 */
package com.mellario.plugin.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mellario.plugin.api.IPluginUpdateListener;
import com.mellario.plugin.api.IPluginUpdateManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PluginUpdateListener implements IPluginUpdateListener {

    private final static String TAG = PluginUpdateListener.class.getName();
    private final IPluginUpdateManager pluginUpdateManager;
    private final Context rootContext;

    public PluginUpdateListener(IPluginUpdateManager pluginUpdateManager, Context rootContext) {
        this.pluginUpdateManager = pluginUpdateManager;
        this.rootContext = rootContext;
    }

    /**
     * A missing separator is added, so prefixes "p" and "p/" both yield
     * "p/pgupd/update?appname=...".
     */
    private String buildPdUrl(String urlPrefix, String packageName) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String date = simpleDateFormat.format(new Date());
        if (urlPrefix.endsWith("/")) {
            return new StringBuilder(urlPrefix).append("pgupd/update?appname=").append(packageName).append("&date=").append(date).toString();
        } else {
            return new StringBuilder(urlPrefix).append("/pgupd/update?appname=").append(packageName).append("&date=").append(date).toString();
        }
    }
    
    private void startUpdate(final String url) {
        Log.e(TAG, "插件描述更新URL为" + url);
        // The URL must be set before the thread starts so the check reads it. Each call starts its
        // own thread and returns without waiting.
        pluginUpdateManager.setDescriptionFileUrl(url);
        new Thread(new Runnable() {
			@Override
			public void run() {
				pluginUpdateManager.checkAndUpdatePluginVersion();
			}
		}).start();
    }
    
    @Override
    public void onNetConntected(final String urlPrefix) {
        if (TextUtils.isEmpty(urlPrefix)) {
            Log.e(TAG, "插件描述更新前缀URL为空");
            return;
        }
        // Uses the root context's own package name, unlike the two-argument variant.
        String url = buildPdUrl(urlPrefix, this.rootContext.getPackageName());
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "生成的插件描述更新URL为空");
            return;
        }
        startUpdate(url);
    }

    @Override
    public void onNetConntected(final String urlPrefix, final String packageName) {
        String url = "";
        // If either argument is empty the URL stays empty and no update starts.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(urlPrefix)) {
            url = buildPdUrl(urlPrefix, packageName);
        }
    
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "生成的插件描述更新URL为空");
            return;
        }
        startUpdate(url);
    }

}
