/*
 * Application base class that boots the plugin container when the process starts. In asynchronous
 * mode, the default, onCreate starts a background HandlerThread and sends it one message. The
 * handler for that message runs the boot: create the repo directory, copy plugins from assets,
 * reset the config, then build and start a PluginContainer. A boot failure triggers a forced
 * re-copy and a retry. Container callbacks and the final failure are posted to the main-thread
 * handler, so the subclass hooks do not run on the boot thread, and static flags in PluginUtil
 * guard against a second start.
 */
package com.mellario.plugin.impl;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.mellario.plugin.api.CommonFeature;
import com.mellario.plugin.api.IPluginContainer;
import com.mellario.plugin.api.IPluginStateNotify;
import com.mellario.plugin.api.bean.PluginDescription;
import com.mellario.plugin.api.exception.PluginsBootException;
import com.mellario.plugin.api.util.Constants;
import com.mellario.plugin.api.util.PluginUtil;

import java.io.File;

public abstract class PluginApplication extends Application {

    private static final String TAG = PluginApplication.class.getSimpleName();
    protected IPluginContainer container;
    // 主线程（UI线程）的Handler
    private final Handler handler = new Handler();
    // Handler所在的HandlerThread
    private final HandlerThread handlerThread = new HandlerThread(
            PluginApplication.class.getCanonicalName());
    // 应用的实例
    private static PluginApplication instance;
    // 启动异常的错误次数
    private int errorTime = 0;

    private void startPluginsInternal() throws PluginsBootException {
        // The repo directory under the app's files directory must exist before plugins are copied
        // into it. A single mkdir is enough because the files directory itself already exists.
        final String path = getFilesDir().getAbsoluteFile() + File.separator + "repo";
        final File file = new File(path);

        if (!file.exists()) {
            file.mkdir();
        }

        copyPluginsFromAssets(false);
        resetPluginsConfig();

        // The container's notifications may arrive on any thread, so each one is re-posted to the
        // main handler before the subclass hook is called.
        this.container = new PluginContainer(this, buildCommonFeatures(), new IPluginStateNotify() {
            @Override
            public void notifyAllStarted() {
                PluginApplication.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PluginApplication.this.notifyAllStarted();
                    }
                });
            }

            @Override
            public void notifyStarted(final PluginDescription desc) {
                PluginApplication.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PluginApplication.this.notifyStarted(desc);
                    }
                });
            }
        });
        this.container.start();
    }

    @Override
    public void onCreate() {
        // 设置配置项
        setConfiguration();

        // 调用父类
        super.onCreate();

        // With isAsync returning false, onCreate boots nothing and the subclass must call
        // startPlugins itself.
        if (isAsync()) {
            if (Constants.DEBUG) {
                Log.i(TAG, "异步启动插件 ");
            }
            // Skips the boot if an earlier start has already begun or finished, as recorded in the
            // flags shared through PluginUtil.
            if (PluginUtil.PluginsBooting || PluginUtil.PluginsBooted) {
                Log.i(TAG, "插件正在启动或启动成功");
            } else {
                this.handlerThread.start();
                final Handler h = new Handler(this.handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(final Message msg) {
                        // Checked again on the boot thread, because the message may be handled
                        // after another start has set the flags. A retry message gets past this
                        // check only because PluginsBooting is cleared before it is sent.
                        if (PluginUtil.PluginsBooting || PluginUtil.PluginsBooted) {
                            Log.i(TAG, "handleMessage 插件正在启动或启动成功");
                            return;
                        }
                        PluginUtil.PluginsBooting = true;
                        try {
                            startPluginsInternal();
                            PluginUtil.PluginsBooted = true;
                            PluginUtil.PluginsBooting = false;
                            Log.e(TAG, "插件容器启动成功");
                        } catch (final PluginsBootException e1) {
                            Log.e(TAG, "插件容器启动异常，将自动重新解压:", e1);
                            // Re-copies the plugins with override set, then drops the container
                            // reference so no half-started container is kept.
                            copyPluginsFromAssets(true);
                            PluginApplication.this.container = null;
                            // errorTime starts at 0 and is tested before it is incremented, so
                            // failures at counts 0, 1, 2 and 3 each retry. The fifth failure in a
                            // row finds 4 and gives up, for five attempts in all. After giving up,
                            // PluginsBooting stays true, so any later boot message returns early.
                            if (PluginApplication.this.errorTime <= 3) {
                                PluginApplication.this.errorTime++;
                                Log.e(TAG, "插件容器启动异常，尝试重新加载");
                                PluginUtil.PluginsBooting = false;
                                sendEmptyMessage(0);
                            } else {
                                Log.e(TAG, "插件容器启动异常超过重试次数");
                                PluginApplication.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyStartFailed();
                                    }
                                });
                            }
                        }
                    };
                };
                h.sendEmptyMessage(0);
            }
        }
    }

    /**
     * 构件通用的Feature<br>
     * 可重写：buildCommonFeatures
     */
    protected abstract CommonFeature[] buildCommonFeatures();

    /**
     * 是否从APK Assets中copy插件到插件数据目录<br>
     * NOTE:
     * 本方法是模板方法，实现里面需要判断是否是首次启动，即是否时该版本的第一次启动，如是是，则复制apk，如否，则不复制，否则容易导致TOO MANY OPEN FILE\t
     */
    protected abstract void copyPluginsFromAssets(boolean override);

    protected void resetPluginsConfig() {

    }

    public PluginApplication() {
        // The instance is set in the constructor, so getInstance works as soon as the Application
        // object exists, even before onCreate.
        PluginApplication.instance = this;
    }

    protected boolean isAsync() {
        return true;
    }

    public static final PluginApplication getInstance() {
        if (PluginApplication.instance == null) {
            throw new IllegalStateException("Application 尚未创建");
        }
        return PluginApplication.instance;
    }

    /**
     * 全部插件启动完成之后，需要做的事情
     */
    protected void notifyAllStarted() {

    };

    protected void notifyStartFailed() {

    }

    /**
     * 单个插件启动完成之后，需要做的事情
     */
    protected void notifyStarted(final PluginDescription plugin) {

    };

    /**
     * 启动插件容器
     * 
     * @throws PluginsBootException
     */
    protected final void startPlugins() throws PluginsBootException {
        // Only for synchronous mode, where onCreate starts nothing; in asynchronous mode it
        // throws.
        if (isAsync()) {
            throw new PluginsBootException("当前是异步加载模式，同步加载请覆盖isAsync()方法并返回false");
        }
        startPluginsInternal();
    }

    protected void setConfiguration() {

    }

}
