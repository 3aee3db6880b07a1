/*
 * Chooses a forced graphics API for Unity's command line from shared preferences, guarded against
 * repeated failed starts, and copies a mod file the user picks into a target directory. Each
 * forced start raises a pending counter that markBootOk clears, so two unconfirmed forced starts
 * make the next start revert to auto. openModPicker stores the target directory and callback
 * object in static fields, which onActivityResult reads on a worker thread while copying the
 * chosen document. Every outcome reaches Unity through send.
 */
package com.dorretro.bksb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerGameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.lorvolin.bksb.Entry;

public class BKSBGameActivity extends UnityPlayerGameActivity {

    static final String PREFS = "bksb_graphics";
    static final String KEY_API = "api";
    static final String KEY_PENDING = "pending";
    static final int REQ_MOD_PICK = 47110;
    static final long MAX_MOD_BYTES = 64L * 1024 * 1024;
    static String sModTargetDir = null;
    static String sModCallbackObject = null;

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        cmdLine = super.updateUnityCommandLineArguments(cmdLine);
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String api = p.getString(KEY_API, "auto");
        int pending = p.getInt(KEY_PENDING, 0);
        // Fall back to the default API after repeated boots with a forced one
        if (!"auto".equals(api) && pending >= 2) {
            // commit writes synchronously, so the reset is stored before the method returns.
            // Example: forced vulkan sets pending from 0 to 1 on the first start and from 1 to 2
            // on the second, and the third start sees 2 and runs with auto.
            p.edit().putString(KEY_API, "auto").putInt(KEY_PENDING, 0).commit();
            api = "auto";
        }
        String flag = null;
        if ("vulkan".equals(api)) flag = "-force-vulkan";
        else if ("opengl".equals(api)) flag = "-force-gles";
        if (flag == null) return cmdLine;
        // The counter is raised before Unity runs, so a crash during this start still counts.
        p.edit().putInt(KEY_PENDING, pending + 1).commit();
        // Example: "" gives "-force-vulkan", and "-a" gives "-a -force-vulkan".
        return (cmdLine == null || cmdLine.isEmpty()) ? flag : cmdLine + " " + flag;
    }

    /**
     * Resetting pending gives a new choice two fresh attempts. Values other than vulkan or opengl
     * add no flag.
     */
    public static void setApi(Context ctx, String api) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putString(KEY_API, api).putInt(KEY_PENDING, 0).commit();
    }

    public static String getApi(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_API, "auto");
    }

    public static void markBootOk(Context ctx) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_PENDING, 0).commit();
    }

    public static void openModPicker(final Activity activity, String targetDir, String callbackGameObject) {
        // These fields replace any earlier pick, so only the latest request is tracked.
        sModTargetDir = targetDir;
        sModCallbackObject = callbackGameObject;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // The MIME list narrows the broad type set just above.
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/x-zip-compressed",
                            "application/json", "text/plain", "application/octet-stream"});
                    activity.startActivityForResult(intent, REQ_MOD_PICK);
                } catch (Exception e) {
                    send("ERROR:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends an empty message on cancel, "ERROR:" plus the text on failure, and otherwise the
     * absolute path of the copied file.
     */
    static void send(String message) {
        if (sModCallbackObject != null) {
            UnityPlayer.UnitySendMessage(sModCallbackObject, "OnAndroidModPicked", message == null ? "" : message);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_MOD_PICK) return;
        // A cancelled or empty pick reports an empty string.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            send("");
            return;
        }
        final Uri uri = data.getData();
        final Context ctx = getApplicationContext();
        // The copy runs off the UI thread, and send is called from the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = "mod_" + System.currentTimeMillis();
                    Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
                    if (c != null) {
                        int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (c.moveToFirst() && col >= 0) name = c.getString(col);
                        c.close();
                    }
                    // Example: "My Mod (1).zip" becomes "My_Mod__1_.zip". Slashes also become
                    // underscores, which keeps the file directly inside dir.
                    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                    // A leading dot gets a prefix, so ".." becomes "_..".
                    if (name.startsWith(".")) name = "_" + name;
                    File dir = new File(sModTargetDir);
                    // The result of mkdirs is ignored. A missing directory makes FileOutputStream
                    // throw, which is reported as an ERROR.
                    dir.mkdirs();
                    // An existing file with the same name is overwritten.
                    File out = new File(dir, name);
                    InputStream in = ctx.getContentResolver().openInputStream(uri);
                    OutputStream fos = new FileOutputStream(out);
                    try {
                        byte[] buf = new byte[65536];
                        int n;
                        long total = 0;
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // The running total is checked before writing, so an oversized copy
                            // stops early and its partial file is deleted. A file of exactly
                            // 67,108,864 bytes passes.
                            if (total > MAX_MOD_BYTES) { fos.close(); in.close(); out.delete();
                                send("ERROR:file larger than 64 MB"); return; }
                            fos.write(buf, 0, n);
                        }
                        fos.close();
                        in.close();
                    } catch (Exception e) { fos.close(); in.close(); out.delete(); throw e; }
                    send(out.getAbsolutePath());
                } catch (Exception e) {
                    send("ERROR:" + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry runs only after the base class has finished its own setup.
        Entry.onCreated(this);
    }
}
