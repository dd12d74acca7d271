/*
 * Start-up part of the pay SDK that the host application runs from its onCreate. It loads the
 * native cipher, finds the bundled pay plugin by its asset name, unpacks and loads it, so that
 * SkyPayServer can start payments and CheckResultBackgroundService works in any process of the
 * app; initialized tells SkyPayServer that this ran.
 */
package com.mellario.pay.app;

import android.content.Context;

import com.mellario.pay.ChannelInfo;
import com.mellario.pay.PluginLoader;

public class PayApplication {

    public static boolean initialized = false;

    public void applicationOnCreat(Context context) {
        ChannelInfo.loadNativeLibs(context);
        String prefix = PluginLoader.initPayPrefix(context);
        if (prefix != null) {
            ChannelInfo.resolvePluginDir(context, prefix);
            PluginLoader.loadPayPlugin(context, ChannelInfo.resolveStoredPluginDir(context), false);
        }
        initialized = true;
    }
}
