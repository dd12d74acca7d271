/*
 * Checks how GlobalShareDataImpl keeps values at three levels. One instance stores a memory-only
 * value, an app-folder value and a card value, and reads the first and last back from memory.
 * Fresh instances then read the two stored values through getValueFromCache and show that the
 * memory-only value is gone. A final remove takes a stored value out of the cache. The card is set
 * up as mounted with free space first, so the card write has somewhere to go.
 */
package com.mellario.moposns.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.mellario.moposns.api.IGlobalShareData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GlobalShareDataImplTest {

    /**
     * A plain bean with a no-argument constructor and getter/setter pairs; the test checks that
     * its fields come back intact from the app-folder and card stores.
     */
    public static class Score {
        private String name;
        private int points;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }
    }

    private static Score score(String name, int points) {
        Score s = new Score();
        s.setName(name);
        s.setPoints(points);
        return s;
    }

    @Test
    public void keepsValuesInMemoryAppFolderAndCard() throws Exception {
        // the card as a device has it: mounted, with room for the cache (16 MB)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are block count, free blocks and available blocks for the shadowed
        // external storage path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);
        IGlobalShareData data = new GlobalShareDataImpl(RuntimeEnvironment.getApplication());
        data.putValue("session", "abc");
        data.putValueToAppFolder("app", score("app", 1));
        data.putValueToCard("card", score("card", 2));
        assertEquals("abc", data.<String>getValueFromMemeory("session"));
        // The card value is also readable from memory on the instance that wrote it.
        assertEquals(2, data.<Score>getValueFromMemeory("card").getPoints());

        IGlobalShareData reread = null;
        // The stored values may not be readable at once, so the test builds a new instance every
        // 50 ms, up to 50 tries (about 2.5 s), until both are found.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            reread = new GlobalShareDataImpl(RuntimeEnvironment.getApplication());
            if (reread.getValueFromCache("app") != null && reread.getValueFromCache("card") != null) {
                break;
            }
        }
        assertEquals("app", reread.<Score>getValueFromCache("app").getName());
        assertEquals(2, reread.<Score>getValueFromCache("card").getPoints());
        // The session value was put only in memory, so an instance built afterwards does not have
        // it.
        assertNull(reread.getValueFromMemeory("session"));

        reread.remove("card");
        assertNull(reread.getValueFromCache("card"));
    }
}
