/*
 * Stands in for the pay plugin's result checker (outside code), run by the host's
 * CheckResultBackgroundService: each start charges the orders still pending in the OrderBook and
 * stops the host service; while created, it does the same whenever the network changes.
 */
package com.mellario.pay.billing.v1.third.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.mellario.pay.billing.v1.common.util.OrderBook;

public class CheckResultBackgroundAPKService {

    private Service host;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderBook.resolvePending(context);
        }
    };

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate(Service service) {
        host = service;
        service.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onStart(Service service, Intent intent, int startId) {
        OrderBook.resolvePending(service);
        service.stopSelf(startId);
    }

    public void onDestroy() {
        if (host != null) {
            host.unregisterReceiver(networkReceiver);
            host = null;
        }
    }
}
