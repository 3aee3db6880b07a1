/*
 * On the first activity creation in a process, shows a long toast with fixed text and makes one
 * call to s.g. Each step has its own flag, set before the attempt, so a failure is only logged and
 * never retried.
 */
package org.lorvolin.bksb;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    private static boolean updateCheckStarted;
    private static boolean toastShown;

    public static void onCreated(Activity activity) {
        if (!toastShown) {
            toastShown = true;
            try {
                Toast.makeText(activity, TOAST_TEXT, Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-BKSB", "Toast unavailable", t);
            }
        }
        if (!updateCheckStarted) {
            updateCheckStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-BKSB", "Update check unavailable", t);
            }
        }
    }

    private static final String TOAST_TEXT = "MODSITE.EXAMPLE";
}
