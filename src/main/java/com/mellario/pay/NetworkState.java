/*
 * Device state the pay SDK checks before it loads the pay plugin: the kind of network, and the
 * path of the pay client UI plugin.
 */
package com.mellario.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

    /**
     * Returns 1 when no network is connected, 2 on wifi and 3 on any other connected network.
     * Throws StateException when the connectivity service is missing or refuses the query.
     */
    public static int getNetworkType(Context context) throws StateException {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            throw new StateException("no connectivity service");
        }
        NetworkInfo info;
        try {
            info = cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            throw new StateException(e.getMessage());
        }
        if (info == null || !info.isConnected()) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 3;
    }

    /**
     * Path of the newest installed client UI plugin apk; when the bundled asset is newer than any
     * installed copy, the asset is unpacked first. Null when the app bundles no such plugin.
     */
    public static String getPluginPath(Context context) {
        if (PluginLoader.initAppUiPrefix(context) == null) {
            return null;
        }
        String apk = ChannelInfo.resolveStoredAssetPluginDir(context);
        if (apk == null && ChannelInfo.resolveAssetPluginDir(context) != null) {
            apk = ChannelInfo.resolveStoredAssetPluginDir(context);
        }
        return apk;
    }
}
