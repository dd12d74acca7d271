/*
 * Stand-in for the MRP emulator engine's EmuPath: where the emulator keeps its files on external
 * storage (<external storage>/mythroad/), with the listeners for a change of that path (the
 * stand-in's path never changes).
 */
package com.ralnorio.core;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmuPath {
    public interface OnPathChangeListener {
        void onPathChanged(String oldPath, String newPath);
    }

    static final String WORK_DIR = "mythroad";
    private static final EmuPath INSTANCE = new EmuPath();

    private final CopyOnWriteArrayList<OnPathChangeListener> listeners =
            new CopyOnWriteArrayList<OnPathChangeListener>();

    public static EmuPath getInstance() {
        return INSTANCE;
    }

    /** The storage root the emulator works on; created when missing. */
    public String getSDPath() {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        return root.getAbsolutePath();
    }

    public String getDefFullPath() {
        return getSDPath() + File.separator + WORK_DIR + File.separator;
    }

    /** The work path before the last change of storage: the stand-in's storage never changes. */
    public String getLastFullPath() {
        return getDefFullPath();
    }

    public File getFullFilePath(String name) {
        File dir = new File(getDefFullPath());
        dir.mkdirs();
        return new File(dir, name);
    }

    public void addOnPathChangeListener(OnPathChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeOnPathChangeListener(OnPathChangeListener listener) {
        listeners.remove(listener);
    }
}
