/*
 * Stand-in for the MRP emulator engine's screen: instead of running the MRP program it shows the
 * program's name and the file's name and size, and registers itself as the emulator's screen.
 */
package com.ralnorio.core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class EmulatorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getStringExtra(Emulator.EXTRA_FILE));
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra(Emulator.EXTRA_NAME) + "\n" + file.getName() + " ("
                + file.length() + " bytes)");
        setContentView(view);
        Emulator.getInstance().emulatorActivity = this;
        Emulator.getInstance().emulatorView = view;
    }

    @Override
    protected void onDestroy() {
        Emulator emulator = Emulator.getInstance();
        if (emulator.emulatorActivity == this) {
            emulator.emulatorActivity = null;
            emulator.emulatorView = null;
        }
        super.onDestroy();
    }
}
