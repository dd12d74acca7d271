/*
 * Checks that CheckResultBackgroundService, in an app that HostStart starts, passes its lifecycle
 * on to classes of the pay plugin. Creating the service must leave exactly one connectivity
 * receiver registered by a class from the pay plugin's loader, and a start command must make the
 * service stop itself. Destroying it must remove that receiver again. pluginReceivers finds such
 * receivers by comparing each registered receiver's class loader with PluginLoader.getPayLoader()
 * and by checking its filter for the connectivity action.
 */
package com.mellario.pay.third.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;

import com.mellario.host.HostApplication;
import com.mellario.host.HostStart;
import com.mellario.moposns.MoposnsApplication;
import com.mellario.pay.PluginLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowApplication;

/** The service the system starts in a process where no payment ran hands on to the pay plugin's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@LazyApplication(LazyLoad.ON)
public class CheckResultBackgroundServiceTest {
    @Rule
    public final HostStart.Device device = new HostStart.Device();

    /** The receivers for network changes that the pay plugin's classes registered. */
    private static List<BroadcastReceiver> pluginReceivers(MoposnsApplication app) {
        List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
        // The shadow lists every receiver registered on the app, host ones included, so the class
        // loader identity check is what separates the plugin's receivers from the others.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getClassLoader() == PluginLoader.getPayLoader()
                    && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                receivers.add(wrapper.getBroadcastReceiver());
            }
        }
        return receivers;
    }

    @Test
    public void createStartAndDestroyReachThePluginService() throws Exception {
        // The app is started before the service is built, and its registered receivers are the
        // ones counted before and after.
        MoposnsApplication app = HostStart.startApp();
        ServiceController<CheckResultBackgroundService> service = Robolectric
                .buildService(CheckResultBackgroundService.class).create();
        assertEquals(1, pluginReceivers(app).size());

        // Flags 0 and start id 7; the service must stop itself in answer to this single start.
        service.startCommand(0, 7);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        // A count of zero after destroy shows the receiver registered during create was
        // unregistered, not left behind.
        assertEquals(0, pluginReceivers(app).size());
    }
}
