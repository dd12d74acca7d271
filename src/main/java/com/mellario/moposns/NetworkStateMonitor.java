/*
 * Tracks whether the device is on Wi-Fi, on another connected network, or offline, mirrors that
 * into PhoneInfo's static setters, and notifies registered listeners. The state changes only when
 * refreshNetworkState runs. That method first resets to NETWORK_ERROR, then probes
 * ConnectivityManager. It compares the result with the value captured before the reset, so
 * listeners hear only real transitions. connectState is static and shared by every instance, while
 * netType and netType2 belong to each instance.
 */
package com.mellario.moposns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.IRemovable;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.api.listener.INetworkStateChangeListener;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.jocean.idiom.COWCompositeSupport;
import org.jocean.idiom.Visitor;

public class NetworkStateMonitor implements IHttpUtil {
    private final COWCompositeSupport<INetworkStateChangeListener> listeners = new COWCompositeSupport<INetworkStateChangeListener>();

    /**
     * 网络状态
     */
    private static final AtomicInteger connectState = new AtomicInteger(NETWORK_ERROR);
    /**
     * 网络类型
     */
    private char netType; // WIFI 为 0，其他为 1
    private int netType2; // 其他网络类型 NETWORK_TYPE_CDMA 网络类型为CDMA NETWORK_TYPE_EDGE 网络类型为EDGE

    // 网络类型为EVDO_0 NETWORK_TYPE_EVDO_A 网络类型为EVDO_A NETWORK_TYPE_GPRS 网络类型为GPRS
    // NETWORK_TYPE_HSDPA 网络类型为HSDPA NETWORK_TYPE_HSPA 网络类型为HSPA NETWORK_TYPE_HSUPA
    // 网络类型为HSUPA NETWORK_TYPE_UMTS 网络类型为UMTS NETWORK_TYPE_UNKNOWN 未知网络
    private void dispatchNetworkStateChange() {
        // Read once, so every listener in one dispatch receives the same value.
        final int state = connectState.get();
        Log.i("DEBUG", "dispatchNetworkStateChange:" + state);

        this.listeners.foreachComponent(new Visitor<INetworkStateChangeListener>() {

            @Override
            public void visit(INetworkStateChangeListener listener) {
                listener.onStateChange(state);
            }});
    }

    private void checkAndDispatchNetworkState(int oldState) {
        Log.i("DEBUG", "checkAndDispatcherNetworkState,oldState:"+oldState+",newState:"+connectState.get());
        // For example, Wi-Fi before and Wi-Fi after sends nothing, while Wi-Fi before and no
        // active network after dispatches NETWORK_ERROR.
        if (connectState.get() != oldState) {
            dispatchNetworkStateChange();
        }
    }

    public void refreshNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int oldState = connectState.get();
        // Resetting first means every early exit (no service, no active or connected network)
        // leaves the offline state in place.
        connectState.set(NETWORK_ERROR);
        PhoneInfo.setConnectState(NETWORK_ERROR);
        if (cm == null) {
            checkAndDispatchNetworkState(oldState);
            return;
        }

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                // The type name is lowercased under a fixed US locale, so "WIFI" matches whatever
                // the device locale is. Every other connected type is recorded as NETWORK_GPRS.
                if (networkInfo.getTypeName().toLowerCase(Locale.US).equals("wifi")) {
                    connectState.set(NETWORK_WIFI);
                    PhoneInfo.setConnectState(NETWORK_WIFI);
                    // Wi-Fi is marked by char 0 in netType and -1 in netType2.
                    netType = '\0';
                    netType2 = -1;
                    PhoneInfo.setNetType(netType);
                    PhoneInfo.setNetType2(netType2);
                } else {
                    connectState.set(NETWORK_GPRS);
                    PhoneInfo.setConnectState(NETWORK_GPRS);
                    netType = 0x0001;
                    PhoneInfo.setNetType(netType);
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Without a TelephonyManager, netType2 keeps the value it held before this
                    // refresh.
                    if (null != tm) {
                        netType2 = tm.getNetworkType();
                    }
                    PhoneInfo.setNetType2(netType2);
                }
            } catch (Exception e) {
            }
        }
        checkAndDispatchNetworkState(oldState);
    }

    @Override
    public IRemovable addNetworkStateChangeListener(final INetworkStateChangeListener listener) {
        // Returns null when addComponent refuses the listener. Otherwise it returns a handle whose
        // remove reports true whether or not the listener was still registered.
        return this.listeners.addComponent(listener) ? new IRemovable() {
            @Override
            public boolean remove() {
                listeners.removeComponent(listener);
                return true;
            }} : null;
    }

    @Override
    public int getConnectState() {
        return connectState.get();
    }

    @Override
    public char getNetType() {
        return netType;
    }

    @Override
    public int getNetType2() {
        return netType2;
    }
}
