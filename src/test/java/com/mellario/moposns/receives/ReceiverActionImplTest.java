package com.mellario.moposns.receives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mellario.moposns.api.IRemovable;
import com.mellario.moposns.api.listener.IGetReceiverActionListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverActionImplTest {

    @Test
    public void listenerIsVisitedUntilRemoved() {
        final List<String> heard = new ArrayList<String>();
        ReceiverActionImpl action = new ReceiverActionImpl();
        IRemovable removable = action.addListener(new IGetReceiverActionListener() {
            @Override
            public void onReceive(Intent intent) {
                heard.add(intent.getAction());
            }
        });
        action.notifyResult(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(removable.remove());
        action.notifyResult(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, heard.size());
        assertEquals(Intent.ACTION_SCREEN_ON, heard.get(0));
    }
}
