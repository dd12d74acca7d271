/*
 * Stand-in for the MRP emulator engine (native code that can't be had). It keeps the emulator's
 * screen (emulatorActivity, emulatorView) and the app's activity manager, and startMrp opens a
 * plain screen, EmulatorActivity, that shows the MRP file it was given instead of running it.
 */
package com.ralnorio.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.mellario.moposns.activitymanager.MoposnsActivityManager;
import com.mellario.moposns.api.IEmulator;

public class Emulator implements IEmulator {
    static final String EXTRA_FILE = "mrp_file";
    static final String EXTRA_NAME = "mrp_name";
    private static final Emulator INSTANCE = new Emulator();

    public Activity emulatorActivity;
    public View emulatorView;
    private MoposnsActivityManager activityManage;
    private boolean canRefreshScreen = true;

    public static Emulator getInstance() {
        return INSTANCE;
    }

    /** Opens the emulator screen for the MRP file of that name in the emulator's path. */
    public static void startMrp(Context context, String fileName, MrpFile mrpFile) {
        Intent intent = new Intent(context, EmulatorActivity.class);
        intent.putExtra(EXTRA_FILE, EmuPath.getInstance().getFullFilePath(fileName).getAbsolutePath());
        intent.putExtra(EXTRA_NAME, mrpFile.getName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void setActivityManage(MoposnsActivityManager activityManage) {
        this.activityManage = activityManage;
    }

    public MoposnsActivityManager getMoposnsActivityManage() {
        return activityManage;
    }


    @Override
    public void stopEmulator() {
        closeEmulatorActivity();
        emulatorView = null;
    }

    @Override
    public String getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    @Override
    public String getEmulatorWorkPath() {
        return EmuPath.getInstance().getDefFullPath();
    }

    @Override
    public void closeEmulatorActivity() {
        if (emulatorActivity != null) {
            emulatorActivity.finish();
            emulatorActivity = null;
        }
    }

    @Override
    public void showEmuPreferenceActivity() {
        // the stand-in's emulator has no settings screen
    }

    @Override
    public void setCanRefreshScreen(boolean canRefresh) {
        this.canRefreshScreen = canRefresh;
    }

    @Override
    public String getEmulatorSDPath() {
        return EmuPath.getInstance().getSDPath();
    }
}
