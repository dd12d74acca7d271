/*
 * Stand-in for the MRP emulator engine's Application (the engine itself, native code and all, can't
 * be had). MoposnsApplication attaches it to its own base context and calls onCreate; the stand-in
 * only makes sure the emulator's folder exists.
 */
package com.ralnorio.app;

import android.app.Application;

import com.ralnorio.core.EmuPath;

public class EmuApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EmuPath.getInstance().getSDPath();
    }
}
