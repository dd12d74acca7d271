package com.mellario.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mellario.pay.PluginLoader;
import com.mellario.pay.app.PayApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPayServerTest {

    private static final String ORDER = "0F&merchantId=m1&orderId=o42&price=100";
    private final List<Message> results = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(Message.obtain(msg));
        }
    };
    private SkyPayServer server;
    private Activity caller;

    @Before
    public void setUp() {
        // The SDK's state is static: a loader left by an earlier test reads that test's files dir.
        PluginLoader.reset();
        new PayApplication().applicationOnCreat(RuntimeEnvironment.getApplication());
        server = SkyPayServer.getInstance();
        caller = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.uninit();
        PluginLoader.reset();
    }

    /** Runs the payment screen that startActivityAndPay opened and returns the app's message. */
    private Bundle runPayScreen() {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(SkyPayActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SkyPayActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(1, results.size());
        assertEquals(SkyPayServer.MSG_WHAT_TO_APP, results.get(0).what);
        return results.get(0).getData();
    }

    @Test
    public void paymentRunsThePluginAndReportsNotPaid() {
        server.init(handler);
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.startActivityAndPay(caller, ORDER));

        Bundle result = runPayScreen();
        assertEquals(SkyPayServer.MSG_CODE_PAY_RESULT, result.getInt(SkyPayServer.PARAM_NAME_MSG_CODE));
        assertEquals("100", result.getString(SkyPayServer.PARAM_NAME_PAY_PRICE));
        assertEquals(SkyPayServer.PAY_STATUS_SMS_SYN_FAILED, result.getInt(SkyPayServer.PARAM_NAME_PAY_STATUS));
        assertEquals(SkyPayServer.THIRD_PAY_STATUS_PAY_FAILED, result.getInt(SkyPayServer.PARAM_NAME_3RDPAY_STATUS));
        assertEquals(SkyPayServer.PAY_STATUS_IDLE, server.getmPayStatus());
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.startActivityAndPay(caller, ORDER));
    }

    @Test
    public void callsBeforeInitWithoutOrderAndWhilePayingAreRefused() {
        assertEquals(SkyPayServer.PAY_RETURN_UNINIT_ERROR, server.startActivityAndPay(caller, ORDER));
        server.init(handler);
        assertEquals(SkyPayServer.PAY_RETURN_FAILED, server.startActivityAndPay(caller, null));
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.startActivityAndPay(caller, ORDER));
        assertEquals(SkyPayServer.PAY_RETURN_PAYING_ERROR, server.startActivityAndPay(caller, ORDER));
    }

    @Test
    public void withoutNetworkThePaymentEndsInAnErrorAndTheSdkIsIdle() {
        ConnectivityManager cm = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        server.init(handler);
        server.startActivityAndPay(caller, ORDER);

        Bundle result = runPayScreen();
        assertEquals(SkyPayServer.MSG_CODE_ERROR, result.getInt(SkyPayServer.PARAM_NAME_MSG_CODE));
        assertEquals(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_NO_NETWORK, result.getInt(SkyPayServer.PARAM_NAME_ERROR_CODE));
        assertEquals(SkyPayServer.PAY_STATUS_IDLE, server.getmPayStatus());
    }
}
