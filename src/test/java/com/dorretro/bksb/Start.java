package com.dorretro.bksb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: Android, as Robolectric plays it, launches the manifest's launcher activity. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the launcher activity with cmdLine as the engine's command line. */
    static Activity launch(String cmdLine) throws ClassNotFoundException {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).putExtra("unity", cmdLine);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        launch(null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
