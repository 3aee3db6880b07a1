/*
 * Checks that launching the app shows a toast and starts the update check only on the first launch
 * in a process. It does this by resetting the static flags that Entry keeps for both.
 */
package com.dorretro.bksb;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.bksb.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void startShowsTheToastAndChecksForUpdatesOncePerProcess() throws Exception {
        // Another test may have started the activity in this process.
        for (String flag : new String[]{"toastShown", "updateCheckStarted"}) {
            // Reflection clears both static flags so that the first launch below acts as the first
            // in the process.
            Field f = Entry.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        Start.launch(null);
        assertEquals("MODSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals("Update check started for com.dorretro.bksb", ShadowLog.getLogsForTag("UpdateCheck").get(0).msg);

        ShadowToast.reset();
        Start.launch(null);
        // The second launch must neither show a toast nor log a second update-check start.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, ShadowLog.getLogsForTag("UpdateCheck").size());
    }
}
