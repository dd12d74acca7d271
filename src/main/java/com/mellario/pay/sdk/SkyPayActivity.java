/*
 * Screen of one payment, started by SkyPayServer.startActivityAndPay. It shows the caller's
 * screenshot, loads the pay plugin and hands the order to its CtrlService together with a Handler.
 * The plugin answers through that Handler with a Bundle under the PARAM_NAME_* keys; the activity
 * forwards it to the app's callback Handler as a MSG_WHAT_TO_APP message, sets the pay status
 * back to idle so the next payment can start, and finishes. Failures before the plugin runs are
 * forwarded the same way with MSG_CODE_ERROR and an ERROR_CODE_SKYPAY_SERVER_* code.
 */
package com.mellario.pay.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.mellario.pay.ChannelInfo;
import com.mellario.pay.NetworkState;
import com.mellario.pay.PluginLoader;
import com.mellario.pay.StateException;

public class SkyPayActivity extends Activity {

    private Handler appHandler;

    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finishPay(msg.getData());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkyPayServer server = SkyPayServer.getInstance();
        appHandler = server.getmCallbackHandler();
        Bitmap screenShot = server.getScreenShot();
        if (screenShot != null) {
            ImageView view = new ImageView(this);
            view.setImageBitmap(screenShot);
            setContentView(view);
        }
        try {
            if (NetworkState.getNetworkType(this) == 1) {
                finishWithError(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_NO_NETWORK);
                return;
            }
        } catch (StateException e) {
            finishWithError(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_EXCEPTION);
            return;
        }
        String path = ChannelInfo.resolveStoredPluginDir(getApplicationContext());
        if (path == null) {
            finishWithError(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_DOWNLOAD_FAILED);
            return;
        }
        PluginLoader.loadPayPlugin(getApplicationContext(), path, false);
        try {
            Class<?> ctrlClass = PluginLoader.loadPayClass(".services.CtrlService");
            ctrlClass.getMethod("startPay", Activity.class, Handler.class, String.class)
                    .invoke(ctrlClass.newInstance(), this, resultHandler, server.getmOrderInfo());
        } catch (Exception e) {
            finishWithError(SkyPayServer.ERROR_CODE_SKYPAY_SERVER_ERROR_REFLECT_FAILED);
        }
    }

    private void finishWithError(int errorCode) {
        Bundle data = new Bundle();
        data.putInt(SkyPayServer.PARAM_NAME_MSG_CODE, SkyPayServer.MSG_CODE_ERROR);
        data.putInt(SkyPayServer.PARAM_NAME_ERROR_CODE, errorCode);
        finishPay(data);
    }

    private void finishPay(Bundle data) {
        SkyPayServer.getInstance().setmPayStatus(SkyPayServer.PAY_STATUS_IDLE);
        if (appHandler != null) {
            Message msg = appHandler.obtainMessage(SkyPayServer.MSG_WHAT_TO_APP);
            msg.setData(data);
            appHandler.sendMessage(msg);
        }
        finish();
    }
}
