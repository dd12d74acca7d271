/*
 * Tests TimeBombService, which runs TimeBombEntry tasks after a delay and hands out an id for
 * each. dismantle cancels by id and reports whether the id was still held. reputInto schedules an
 * entry again under a new id. The tests check that a cancelled task never runs while another one
 * does, that a null entry gets -1, and how the ids behave when an entry is put again.
 */
package com.mellario.appstore.timebomb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeBombServiceTest {

    @Test
    public void cancelledTaskNeverRunsWhileTheOtherDoes() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final boolean[] cancelledRan = {false};
        TimeBombService service = new TimeBombService();
        // Delay 200 and no listener; it would only flip cancelledRan.
        int cancelled = service.putInto(new TimeBombEntry(new RunnableTask() {
            @Override
            public Object execute() {
                cancelledRan[0] = true;
                return null;
            }
        }, 200));
        final Object[] heard = new Object[1];
        // Delay 400; the listener receives what execute returns.
        int kept = service.putInto(new TimeBombEntry(new RunnableTask(new IBombListener() {
            @Override
            public void bomb(Object result) {
                heard[0] = result;
                ran.countDown();
            }
        }) {
            @Override
            public Object execute() {
                return "done";
            }
        }, 400));

        assertTrue(cancelled != kept);
        assertTrue(service.dismantle(cancelled));
        // A second dismantle of the same id returns false because the id is already gone.
        assertFalse(service.dismantle(cancelled));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("done", heard[0]);
        // Checked after the 400 task ran, which is later than the cancelled task's 200 delay, so
        // the cancelled task would have run by now if it were still scheduled.
        assertFalse(cancelledRan[0]);
        // A null entry gets -1 instead of an id.
        assertEquals(-1, service.putInto(null));
    }

    @Test
    public void reputtingTheSameEntryRunsItUnderTheNewId() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        TimeBombService service = new TimeBombService();
        TimeBombEntry entry = new TimeBombEntry(new RunnableTask(new IBombListener() {
            @Override
            public void bomb(Object result) {
                ran.countDown();
            }
        }) {
            @Override
            public Object execute() {
                return null;
            }
        }, 100);
        int first = service.putInto(entry);
        // Puts the same entry again, passing the first id.
        int second = service.reputInto(first, entry);

        assertTrue(second != first && second != -1);
        // The first id no longer dismantles anything once the entry has been put again.
        assertFalse(service.dismantle(first));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The new id still dismantles successfully even after the task has fired.
        assertTrue(service.dismantle(second));
    }
}
