/*
 * Decides which plugins and API plugins must be downloaded by comparing a remote plugin set
 * description with the local one, then downloads them and reports the outcome.
 * checkAndUpdatePluginVersion fetches the description JSON over HTTP from the URL given to
 * setDescriptionFileUrl and caches its raw bytes, while checkAndGetUpdatePlugins takes a
 * description that is already built. Both diff through comparePlugin and call updatePlugin when
 * something changed. updatePlugin starts one download per plugin and records each task id in
 * donwloadTaskMap. A main-looper Handler marks entries downloaded or raises downloadFailed, and a
 * background thread polls the map once a second until every entry is downloaded, then refreshes
 * local info, statuses, the loader and the business listener.
 */
package com.mellario.plugin.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mellario.android.download.DownloadEntity;
import com.mellario.android.download.DownloadImpl;
import com.mellario.android.download.IDownloadProvider;
import com.mellario.plugin.api.IPluginLocalInfoHandler;
import com.mellario.plugin.api.IPluginStatusManager;
import com.mellario.plugin.api.IPluginUpdateManager;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.bean.PluginSetDescription;
import com.mellario.plugin.api.biz.BizPluginUpdateListener;
import com.mellario.plugin.api.util.FeatureRegistryHolder;
import com.mellario.plugin.api.util.PluginStatus;
import com.mellario.plugin.api.util.PluginUtil;
import com.mellario.plugin.dynamic.DynamicPluginsLoader;
import com.mellario.plugin.log.PluginLog;
import com.mellario.plugin.log.PluginLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

public class PluginUpdateManagerImpl implements IPluginUpdateManager{
    private static final String TAG = PluginUpdateManagerImpl.class.getName();
    private final IPluginLocalInfoHandler pluinLocalInfoHandler;
    private final IDownloadProvider downloadProvider;
    private final PluginStatusManager pluginStatusManager;
    private final DynamicPluginsLoader pluginDownloadListener;
    /**
     * Local plugins and API plugins that have no entry with the same id and version in the newer
     * remote set; filled only when a newer remote version is found.
     */
    private PluginDescription[] oldPlugins;

    public PluginUpdateManagerImpl(IPluginLocalInfoHandler pluinLocalInfoHandler,
            IDownloadProvider downloadProvider, IPluginStatusManager pluginStatusManager,
            PluginDownloadListener pluginDownloadListener) {
        this.pluinLocalInfoHandler = pluinLocalInfoHandler;
        this.downloadProvider = downloadProvider;
        // Both collaborators are cast to concrete classes, so passing any other implementation
        // fails here with ClassCastException.
        this.pluginStatusManager = (PluginStatusManager) pluginStatusManager;
        this.pluginDownloadListener = (DynamicPluginsLoader) pluginDownloadListener;
    }

    /**
     * Returns null when the remote set is null or its set version is not higher than the local
     * one, even if individual plugins differ. With no local set, every remote plugin and API
     * plugin is returned. For example, remote set version 5 against local 4 triggers a per-plugin
     * diff, while 4 against 4 returns null.
     */
    private PluginDescription[] checkAndGetUpdatePlugins(PluginSetDescription remotePlugins,
            PluginSetDescription localPlugins) {
        PluginDescription[] newPlugins = null;
        if (remotePlugins != null) {
            if (localPlugins != null) {
                if (remotePlugins.getVersion() > localPlugins.getVersion()) {
                    Log.i(TAG, "发现新的插件版本。");
                    // Keeps the newer set version in a static field of PluginLog for later log
                    // entries.
                    PluginLog.APPPLUGINUPDATEVERSION = remotePlugins.getVersion();

                    PluginDescription[] resultPlugins = comparePlugin(remotePlugins.getPlugins(),
                            localPlugins.getPlugins());
                    PluginDescription[] resultApiPlugins = comparePlugin(
                            remotePlugins.getApiPlugins(), localPlugins.getApiPlugins());

                    // Arguments are swapped here, so these are the local entries that the remote
                    // set does not contain in identical id and version.
                    PluginDescription[] oldResultPlugins = comparePlugin(localPlugins.getPlugins(),
                            remotePlugins.getPlugins());
                    PluginDescription[] oldResultApiPlugins = comparePlugin(
                            localPlugins.getApiPlugins(), remotePlugins.getApiPlugins());

                    List<PluginDescription> oldList = new ArrayList<PluginDescription>(
                            Arrays.asList(oldResultPlugins));
                    oldList.addAll(Arrays.asList(oldResultApiPlugins));
                    oldPlugins = new PluginDescription[oldList.size()];
                    oldList.toArray(oldPlugins);

                    newPlugins = combineUpdatePlugins(resultPlugins, resultApiPlugins);
                } else {
                    Log.i(TAG, "当前插件版本为最新。");
                    newPlugins = null;
                }
            } else {
                // With null local data, comparePlugin copies every remote entry, or gives an empty
                // array when the remote array is null or empty.
                newPlugins = combineUpdatePlugins(comparePlugin(remotePlugins.getPlugins(), null),
                        comparePlugin(remotePlugins.getApiPlugins(), null));
            }
        } else {
            Log.e(TAG, "获取远程插件描述失败，停止检查插件更新");
        }
        return newPlugins;
    }

    /**
     * Joins plugins first and API plugins second. It also hands the joined list to the loader, so
     * every non-null result replaces the loader's dynamic plugin list. Inputs come from
     * comparePlugin, which never returns null, so Arrays.asList always gets an array.
     */
    private PluginDescription[] combineUpdatePlugins(PluginDescription[] resultPlugins,
            PluginDescription[] resultApiPlugins) {
        List<PluginDescription> list = new ArrayList<PluginDescription>(
                Arrays.asList(resultPlugins));
        list.addAll(Arrays.asList(resultApiPlugins));
        pluginDownloadListener.setDynamicPluginList(list);
        PluginDescription[] result = new PluginDescription[list.size()];
        list.toArray(result);
        Log.i(TAG, String.format("当前的插件版本中有%s个更新", result.length));
        return result;
    }

    /**
     * Keeps each entry of the first array for which no entry of the second has both an equal
     * plugin id and an equal version. For example, first [A v2, B v1] and second [A v1, B v1] give
     * [A v2]. Duplicates in the first array are all kept. The result is never null, only empty.
     */
    private PluginDescription[] comparePlugin(PluginDescription[] remoteDescriptions,
            PluginDescription[] localDescriptions) {
        Log.i(TAG, "开始比较插件版本");
        List<PluginDescription> list = new ArrayList<PluginDescription>();
        if (remoteDescriptions != null && remoteDescriptions.length != 0) {
            if (localDescriptions != null && localDescriptions.length != 0) {
                for (PluginDescription rd : remoteDescriptions) {
                    boolean flag = false;
                    for (PluginDescription locald : localDescriptions) {
                        if (locald.getPluginId().equals(rd.getPluginId())
                                && locald.getVersion() == rd.getVersion()) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        list.add(rd);
                    }
                }
            } else {
                Log.d(TAG, "作比较的本地插件为空");
                for (PluginDescription pluginDescription : remoteDescriptions) {
                    list.add(pluginDescription);
                }
            }
        } else {
            Log.d(TAG, "作比较的远程插件为空");
        }
        PluginDescription[] desc = new PluginDescription[list.size()];
        list.toArray(desc);
        return desc;
    }

    /**
     * The listener is optional in the feature registry, so callers must handle null.
     */
    private BizPluginUpdateListener getPluginUpdateNotify() {
        return FeatureRegistryHolder
                .getFeatureRegisry().queryFeature(BizPluginUpdateListener.class);
    }

    /**
     * Returns null when the URL is unset or when anything in the try fails, including connection,
     * JSON parsing and caching. writeToLocalFile's RuntimeException is caught here too, so a
     * failed cache write discards an already parsed description.
     */
    private PluginSetDescription getRemotePluginDesctiprion() {
        PluginSetDescription remotePlugins = null;
        try {
            if (decriptionFileUrl != null) {
                URL url = new URL(decriptionFileUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(15 * 1000); // 15 sec

                // Do the request and read the response
                InputStream input = urlConnection.getInputStream();

                // The buffer starts at 32 KB and grows as needed; data is copied through it in 4
                // KB chunks.
                ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(32768);
                byte[] buffer = new byte[4096];

                // Read until -1, which marks the end of the stream
                int numberOfBytesRead = 0;
                do {
                    // read returns -1 only at end of stream; any other count, including 0, is
                    // appended.
                    numberOfBytesRead = input.read(buffer, 0, buffer.length);
                    if (numberOfBytesRead == -1)
                        break;

                    readBuffer.write(buffer, 0, numberOfBytesRead);

                } while (true);

                // The result is now in readBuffer, break it out to a String
                readBuffer.close();
                input.close();
                urlConnection.disconnect();
                byte[] bytes = readBuffer.toByteArray();
                // The body is decoded as UTF-8 before being parsed as a JSON object.
                String stringContent = new String(bytes, "UTF-8");
                remotePlugins = com.mellario.plugin.api.util.PluginSetBuilder
                        .buildPluginSetDescription(new JSONObject(stringContent));
                if (remotePlugins != null) {
                    PluginLogUtil.addLog(new PluginLog()
                            .setLogType(PluginLog.GETDESCFILESUCCEED)
                            .setAppPluginUpdateVersion(remotePlugins.getVersion()));
                    PluginLogUtil.notifyLogReady();
                    // The raw bytes are cached only after they parsed into a non-null description.
                    writeToLocalFile(bytes);
                }
                return remotePlugins;
            } else {
                Log.e(TAG, "请注意,插件描述文件的url为空");
            }
            return remotePlugins;
        } catch (Exception e) {
            Log.e(TAG, "获取远程插件描述文件异常. Message为 " + e);
            PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.PLUGINCONTAINERERROR)
                    .setErrorMessage(e.getMessage())
                    .setDefinedExceptionMessage(PluginLog.GETDESCFILEFAILED));
            PluginLogUtil.notifyLogReady();
            return null;
        }
    }

    /**
     * Runs only after every download of the batch has succeeded.
     */
    private void notifyPluginUpdated() {
        BizPluginUpdateListener listener = FeatureRegistryHolder
                .getFeatureRegisry().queryFeature(BizPluginUpdateListener.class);
        if (listener != null) {
            Log.i(TAG, "插件更新成功，通知业务");
            listener.onPluginUpdateSucceed();
        }
    }

    /**
     * Tracks one download task of the current batch. The handler sets isDownloaded on success, and
     * the polling thread reads it to decide when the batch is complete.
     */
    private class DownloadPluginInfo {

        private final String pluginId;
        private final Integer version;
        private Boolean isDownloaded;

        public DownloadPluginInfo(String pluginId, Integer version) {
            super();
            this.pluginId = pluginId;
            this.version = version;
            this.isDownloaded = false;
        }

        /**
         * @return the pluginID
         */
        public String getPluginId() {
            return pluginId;
        }

        /**
         * @return the version
         */
        public Integer getVersion() {
            return version;
        }

        /**
         * @return the isDownloaded
         */
        public Boolean isDownloaded() {
            return isDownloaded;
        }

        /**
         * @param isDownloaded the isDownloaded to set
         */
        public void setDownloaded(Boolean isDownloaded) {
            this.isDownloaded = isDownloaded;
        }
    }

    /**
     * Marks every plugin of the finished batch READYSTARTED, overwriting the DOWNLOADED status set
     * per plugin by the handler.
     */
    private void updateNewPluginStatus() {
        for (java.util.Map.Entry<String, DownloadPluginInfo> entry : donwloadTaskMap.entrySet()) {
            pluginStatusManager.setPluginStatus(entry.getValue().getPluginId(), entry.getValue()
                    .getVersion(), PluginStatus.READYSTARTED);
            Log.i(TAG, String.format("设置插件%s-%s的Status为%s", entry.getValue().getPluginId(), entry
                    .getValue().getVersion(), PluginStatus.READYSTARTED));
        }
    }

    /**
     * The handler is registered, and the task map and failure flag are reset, before any task
     * starts, so entries and failures from an earlier batch do not count toward this one.
     */
    private void updatePlugin(PluginDescription[] updatePlugins) {
        // 设置下载listener
        DownloadImpl realDownloadProvider = (DownloadImpl) downloadProvider;
        DownloadImpl.regeditDownloadHandler(handler);
        donwloadTaskMap.clear();
        downloadFailed = false;
        // 通知业务，更新开始
        BizPluginUpdateListener listener = getPluginUpdateNotify();
        if (listener != null) {
            Log.i(TAG, "通知业务，开始插件更新");
            listener.onPluginUpdateStarted();
        }
        // 逐个开始下载需要更新的插件
        for (PluginDescription plugin : updatePlugins) {
            Log.i(TAG, String.format("开始下载最新插件%s,版本号为%s", plugin.getPluginId(), plugin.getVersion()));
            final DownloadEntity download = new DownloadEntity<Object>(plugin.getUrl());
            // Each version gets its own folder, e.g. plugin id "pay" with version 3 goes to
            // <repo>/pay/3.
            String path = PluginUtil.getPluginRepoPath() + File.separator + plugin.getPluginId()
                    + File.separator + plugin.getVersion();
            String downloadName;
            // TextUtils.isEmpty treats null and "" alike, so a plugin without an MD5 is saved as
            // 1.apk.
            if (TextUtils.isEmpty(plugin.getMd5())) {
                downloadName = "1.apk";
            } else {
                downloadName = plugin.getMd5() + ".apk";
            }
            Log.i(TAG, String.format("下载路径为：%s,下载的文件名为%s", path, downloadName));
            download.setCustomLocation(path);
            download.setCustomName(downloadName);
            download.isSingleThreadDownload = true;
            realDownloadProvider.startTask(download);
            // 添加至donwloadTaskMap
            DownloadPluginInfo downloadPluginInfo = new DownloadPluginInfo(plugin.getPluginId(),
                    plugin.getVersion());
            // Keyed by the task id, because handler messages carry only the DownloadEntity and are
            // mapped back to the plugin through this id.
            donwloadTaskMap.put(download.getId(), downloadPluginInfo);
        }
        // 使用线程检查是否下载完毕
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "开始检查插件是否下载完成");
                // 有插件下载失败时停止检查
                while (!downloadFailed) {
                    boolean isAllFinished = true;
                    for (java.util.Map.Entry<String, DownloadPluginInfo> entry : donwloadTaskMap
                            .entrySet()) {
                        if (!entry.getValue().isDownloaded()) {
                            isAllFinished = false;
                            break;
                        }
                    }
                    if (isAllFinished) {
                        Log.i(TAG, "所有插件下载完成");
                        PluginLogUtil.addLog(new PluginLog()
                                .setLogType(PluginLog.DOWNLOADPLGSUCCEED));
                        // Local info is refreshed first, then statuses are set, then the loader is
                        // told, the log is flushed and the business side is notified last.
                        pluinLocalInfoHandler.updateLocalPluginInfo();
                        updateNewPluginStatus();
                        pluginDownloadListener.onDownloadSucceed();
                        PluginLogUtil.notifyLogReady();
                        notifyPluginUpdated();
                        break;
                    } else {
                        try {
                            // Polls once per second; an interrupt only cuts the current sleep
                            // short, and the loop continues.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                Log.i(TAG, "插件更新检查完毕！");
                // Reached on both success and failure, so the handler stops receiving download
                // events either way.
                DownloadImpl.unregeditDownloadHandler(handler);
            }
        }).start();
    }

    /**
     * Stores the bytes as files/repo/tempPlugin.description in the app's internal storage,
     * deleting any previous copy first. If the write fails, the partial file is removed and a
     * RuntimeException is thrown. The Context comes from the feature registry under the key
     * "androidContext".
     */
    private void writeToLocalFile(byte[] bytes) {
        Context context = FeatureRegistryHolder.getFeatureRegisry().queryFeature(
                "androidContext");
        File dir = new File(context.getFilesDir(), "repo");
        new File(dir, "tempPlugin.description").delete();
        // mkdir creates only the repo folder itself, which is enough because getFilesDir already
        // exists.
        dir.mkdir();
        File desFile = new File(dir, "tempPlugin.description");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(desFile);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            desFile.delete();
            throw new RuntimeException("暂存插件描述文件失败. " + e);
        }
    }

    /**
     * Set through setDescriptionFileUrl; while it is null, checkAndUpdatePluginVersion fetches
     * nothing and finds no updates.
     */
    private String decriptionFileUrl;

    /**
     * volatile because the handler writes it on the main thread and the polling thread reads it.
     */
    private volatile boolean downloadFailed;

    /**
     * Bound to the main looper, so every download callback and map update runs on the main thread.
     * Messages whose task id is not in donwloadTaskMap are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final DownloadEntity download = (DownloadEntity) msg.obj;
            BizPluginUpdateListener listener = getPluginUpdateNotify();
            final DownloadPluginInfo downloadPluginInfo = donwloadTaskMap.get(download.getId());
            if (downloadPluginInfo != null) {
                switch (msg.what) {
                    // Setting the flag ends the polling loop. The listener gets only the plugin id
                    // and version.
                    case IDownloadProvider.DHANDLER_FAIL: {
                        downloadFailed = true;
                        if (listener != null) {
                            Log.i(TAG, "通知业务，插件下载失败");
                            listener.onPluginDownloadFailed(downloadPluginInfo.getPluginId(),
                                    downloadPluginInfo.getVersion());
                        }
                        Log.e(TAG, String.format("插件下载失败。失败的信息为%s", download.getException()));
                        PluginLogUtil.addLog(new PluginLog().setLogType(PluginLog.PLUGINCONTAINERERROR)
                                .setErrorMessage(download.getException().getMessage())
                                .setDefinedExceptionMessage(PluginLog.DOWNLOADPLGFAILED));
                    }
                        break;

                    case IDownloadProvider.DHANDLER_START:
                        Log.d(TAG, String.format("插件开始下载"));
                        if (listener != null) {
                            Log.i(TAG, "通知业务，插件开始下载");
                            listener.onPluginDownloadStarted(downloadPluginInfo.getPluginId(),
                                    downloadPluginInfo.getVersion());
                        }
                        break;

                    case IDownloadProvider.DHANDLER_SUCCESS:
                        Log.i(TAG, String.format("插件下载成功。下载的信息为 %s", download.toString()));
                        // The polling thread reads this flag. Only when all entries are true does
                        // the batch complete.
                        downloadPluginInfo.setDownloaded(true);
                        donwloadTaskMap.put(download.getId(), downloadPluginInfo);
                        pluginStatusManager.setPluginStatus(downloadPluginInfo.getPluginId(),
                                downloadPluginInfo.getVersion(), PluginStatus.DOWNLOADED);
                        if (listener != null) {
                            Log.i(TAG, "通知业务，插件开始下载");
                            listener.onPluginDownloadSucceed(downloadPluginInfo.getPluginId(),
                                    downloadPluginInfo.getVersion());
                        }
                        break;

                    // Progress reaches the listener as id and version only, without an amount.
                    case IDownloadProvider.DHANDLER_PROCESS:
                        if (listener != null) {
                            listener.onPluginDownloadProcess(downloadPluginInfo.getPluginId(),
                                    downloadPluginInfo.getVersion());
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };
    /**
     * A concurrent map because the handler and updatePlugin update it while the polling thread
     * iterates it, and that iteration does not throw ConcurrentModificationException.
     */
    private final ConcurrentMap<String, DownloadPluginInfo> donwloadTaskMap = new ConcurrentHashMap<String, PluginUpdateManagerImpl.DownloadPluginInfo>();

    /**
     * The caller supplies the remote set, so nothing is fetched or cached here. Returns the
     * plugins to update, or null when the remote set is null or not newer. Downloads start only
     * when the result is non-empty.
     */
    @Override
    public PluginDescription[] checkAndGetUpdatePlugins(PluginSetDescription remotePlugins) {
        Log.i(TAG, "开始检查插件版本。");
        PluginDescription[] result = checkAndGetUpdatePlugins(remotePlugins,
                pluinLocalInfoHandler.getLocalPluginsInfo());
        if (result != null && result.length > 0) {
            updatePlugin(result);
        }
        return result;
    }

    @Override
    public void checkAndUpdatePluginVersion() {
        Log.i(TAG, "开始检查插件版本。");
        PluginSetDescription localPlugins = pluinLocalInfoHandler.getLocalPluginsInfo();
        PluginDescription[] result = checkAndGetUpdatePlugins(getRemotePluginDesctiprion(),
                localPlugins);
        if (result != null && result.length > 0) {
            updatePlugin(result);
        }
    }

    /**
     * @param decriptionFileUrl the decriptionFileUrl to set
     */
    @Override
    public void setDescriptionFileUrl(String decriptionFileUrl) {
        this.decriptionFileUrl = decriptionFileUrl;
    }
}
