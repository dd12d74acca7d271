/*
 * Registers a receiver for screen-on and screen-off broadcasts at runtime and forwards each
 * matching intent to one IGetReceiverAction. The action sits in a static field, so all instances
 * created by register share the one most recently passed in.
 */
package com.mellario.moposns.receives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mellario.moposns.api.IGetReceiverAction;

public class CodeReisterReceiver extends BroadcastReceiver {
    private static IGetReceiverAction receiverAction;
    
    /**
     * Each call registers a fresh instance with the given context and then stores the action. A
     * broadcast that arrives before the assignment sees the previous or null action, and if that
     * action is null it is only logged.
     */
    public static void register( Context context,IGetReceiverAction receiver){
        CodeReisterReceiver  reisterReceiver=new CodeReisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        context.registerReceiver(reisterReceiver, filter);
        receiverAction=receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DEBUG", "CodeReisterReceiver :" + intent.getAction());
        if(receiverAction!=null){
            receiverAction.notifyResult(intent);
        }
    }
}
