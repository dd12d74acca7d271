/*
 * Tests the SkyPayServer singleton and PluginLoader under Robolectric. The handler collects copies
 * of every message the SDK sends to the app. startActivityAndPay only opens SkyPayActivity, so
 * runPayScreen builds that screen from the started intent, runs it, and expects it to finish with
 * exactly one MSG_WHAT_TO_APP message. Calls must follow the order init, then pay, and a new
 * payment is accepted only after the status returns to idle. The SDK's state is static, so every
 * test resets the loader and uninits the server in teardown. The last two tests check how
 * PluginLoader derives class prefixes and versions from plugin file names.
 */
package com.mellario.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mellario.pay.PluginLoader;
import com.mellario.pay.app.PayApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyPayServerTest {

    /**
     * The order names merchant m1, order o42 and price 100; the result bundle reports the price
     * back as "100".
     */
    private static final String ORDER = "0F&merchantId=m1&orderId=o42&price=100";
    private final List<Message> results = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the Message is recycled once handleMessage returns.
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
        // setup() runs the screen through create, start and resume; idle() then runs the work it
        // posted.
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
        // The plugin runs but the payment fails, both in the SMS sync status and in the
        // third-party status.
        assertEquals(SkyPayServer.PAY_STATUS_SMS_SYN_FAILED, result.getInt(SkyPayServer.PARAM_NAME_PAY_STATUS));
        assertEquals(SkyPayServer.THIRD_PAY_STATUS_PAY_FAILED, result.getInt(SkyPayServer.PARAM_NAME_3RDPAY_STATUS));
        assertEquals(SkyPayServer.PAY_STATUS_IDLE, server.getmPayStatus());
        // Idle again after the result, so a second payment is accepted.
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.startActivityAndPay(caller, ORDER));
    }

    @Test
    public void callsBeforeInitWithoutOrderAndWhilePayingAreRefused() {
        // Before init every payment is refused as uninitialised.
        assertEquals(SkyPayServer.PAY_RETURN_UNINIT_ERROR, server.startActivityAndPay(caller, ORDER));
        server.init(handler);
        assertEquals(SkyPayServer.PAY_RETURN_FAILED, server.startActivityAndPay(caller, null));
        assertEquals(SkyPayServer.PAY_RETURN_SUCCESS, server.startActivityAndPay(caller, ORDER));
        // The first payment's screen never ran, so the status is still paying and the second call
        // is refused.
        assertEquals(SkyPayServer.PAY_RETURN_PAYING_ERROR, server.startActivityAndPay(caller, ORDER));
    }

    @Test
    public void withoutNetworkThePaymentEndsInAnErrorAndTheSdkIsIdle() {
        ConnectivityManager cm = (ConnectivityManager) caller.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network; the screen ends with the no-network error code.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.init(handler);
        server.startActivityAndPay(caller, ORDER);

        Bundle result = runPayScreen();
        assertEquals(SkyPayServer.MSG_CODE_ERROR, result.getInt(SkyPayServer.PARAM_NAME_MSG_CODE));
        assertEquals(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_NO_NETWORK, result.getInt(SkyPayServer.PARAM_NAME_ERROR_CODE));
        assertEquals(SkyPayServer.PAY_STATUS_IDLE, server.getmPayStatus());
    }

    @Test
    public void aPluginFileNamedWithoutItsPrefixLoadsByTheVersionInItsName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The name lacks the com.mellario.pay.billing prefix; only its "_v1" gives the version.
        File apk = new File(context.getCacheDir(), "pay_v1.apk");
        try (InputStream in = context.getAssets().open("com.mellario.pay.billing_v1.apk")) {
            Files.copy(in, apk.toPath());
        }
        // Reset first, so the loader from setUp does not answer.
        PluginLoader.reset();
        PluginLoader.loadPayPlugin(context, apk.getPath(), false);
        PluginLoader.loadAppUiPlugin(context, apk.getPath(), false);

        // The relative class name ".services.CtrlService" is resolved against the prefix built
        // from version 1.
        assertEquals("com.mellario.pay.billing.v1.services.CtrlService",
                PluginLoader.loadPayClass(".services.CtrlService").getName());
        assertEquals(1, PluginLoader.getAppUiVersion());
    }

    @Test
    public void aBundledPluginNamedWithoutVersionGivesNoPrefix() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.apk");
        // An apk with a single empty asset entry, whose name carries no version.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/com.mellario.appui.apk"));
        }
        // newInstance and addAssetPath are reached by reflection, giving an AssetManager that sees
        // only this apk.
        final AssetManager assets = AssetManager.class.newInstance();
        assets.addAssetPath(apk.getPath());
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        // With no version in the bundled name, no prefix is derived, and the result is null.
        assertNull(PluginLoader.initAppUiPrefix(context));
    }
}
