// Stand-in for an outside update-check service: it only logs that the check started.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public class s {

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "Update check started for " + activity.getPackageName());
    }
}
