/*
 * Forwards an Android service's lifecycle calls, by reflection, to an instance of a plugin class
 * loaded by name through PluginLoader. onCreate and onStart load the plugin if it is not yet held,
 * then pass this service along with their own arguments. onBind and onDestroy forward only when a
 * class is already loaded. Any reflection or plugin failure is ignored and the service's own
 * behaviour remains; for onBind that means returning null.
 */
package com.mellario.pay.third.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellario.pay.Logger;
import com.mellario.pay.PluginLoader;

public class CheckResultBackgroundService extends Service {

    private static Logger logger = Logger.create("[CheckResultBackgroundAPKService]");

    private Class<?> pluginClass = null;
    private Object pluginInstance = null;

    /**
     * Loads again whenever either field is null. If newInstance throws, the class stays set but
     * the instance stays null, so the next onCreate or onStart retries.
     */
    private void loadPlugin(){
        if(pluginClass == null || pluginInstance == null){
            try{
                pluginClass = PluginLoader.loadPayClass(".third.service.CheckResultBackgroundAPKService");
                pluginInstance = pluginClass.newInstance();
            }catch(Exception e){
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(pluginClass != null){
            try {
                return ((IBinder) pluginClass.getMethod("onBind", Intent.class).invoke(pluginInstance, intent));
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        loadPlugin();
        if(pluginClass != null){
            try {
                pluginClass.getMethod("onCreate", Service.class).invoke(pluginInstance, this);
            } catch (Exception e) {
            }
        }
        // The superclass runs after the plugin's onCreate, whether or not forwarding succeeded.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if(pluginClass != null){
            try {
                pluginClass.getMethod("onDestroy").invoke(pluginInstance);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        loadPlugin();
        if(pluginClass != null){
            try {
                pluginClass.getMethod("onStart", Service.class, Intent.class ,int.class).invoke(pluginInstance, this, intent, startId);
            } catch (Exception e) {
            }
        }
        // As in onCreate, the plugin sees the start before the superclass does.
        super.onStart(intent, startId);
    }
}
