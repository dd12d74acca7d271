package com.mellario.pay.third.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mellario.pay.PluginLoader;
import com.mellario.pay.app.PayApplication;
import com.mellario.pay.sdk.SkyPayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The stand-in plugin's service charges pending orders; each one ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CheckResultBackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SkyPayServer server;
    private Activity caller;

    @Before
    public void setUp() {
        // The SDK's state is static: a loader left by an earlier test reads that test's files dir.
        PluginLoader.reset();
        new PayApplication().applicationOnCreat(app);
        server = SkyPayServer.getInstance();
        caller = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.uninit();
        PluginLoader.reset();
    }

    /** Starts an order through the plugin (which loads it); the order waits for its result. */
    private String order(String orderId) {
        server.startUp(caller, "0F&merchantId=m1&orderId=" + orderId + "&price=100");
        return orderId;
    }

    private String state(String orderId) {
        return app.getSharedPreferences("skypay_billing_orders", Context.MODE_PRIVATE).getString(orderId, null);
    }

    private void networkChanges() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createStartAndDestroyReachThePluginService() {
        String first = order("o1");
        ServiceController<CheckResultBackgroundService> service = Robolectric
                .buildService(CheckResultBackgroundService.class).create();
        networkChanges();
        assertEquals("unpaid", state(first));

        String second = order("o2");
        service.startCommand(0, 7);
        assertEquals("unpaid", state(second));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        String third = order("o3");
        service.destroy();
        networkChanges();
        assertEquals("pending", state(third));
    }
}
