/*
 * Tests, under Robolectric, how BKSBGameActivity builds the engine command line and imports a mod
 * file the user picks. Each launch goes through Start.launch, and results are read from the last
 * log line under the "Unity" tag. UnityPlayerGameActivity writes that line for the command line,
 * and UnityPlayer.UnitySendMessage writes it for the picker reply. The API choice is set through
 * setApi with the application context, so the fallback test depends on its launches and calls
 * running in the order written. The picker tests register the Mods provider, answer the picker
 * intent through the shadow activity and then wait for the reply message.
 */
package com.dorretro.bksb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BKSBGameActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh directory, which the picker tests pass as the folder that receives
     * the copied mod.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String lastEngineLog() {
        // If nothing has been logged under "Unity", logs is empty and the next line throws
        // IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    /** Starts the game and returns the command line that reached the engine. */
    private String engineCommandLine(String cmdLine) throws Exception {
        Start.launch(cmdLine);
        return lastEngineLog().replace("Engine command line: ", "");
    }

    @Test
    public void chosenApiIsForcedOnTheEngineCommandLine() throws Exception {
        // With no API chosen yet, the command line passes through unchanged.
        assertEquals("-a", engineCommandLine("-a"));
        BKSBGameActivity.setApi(ctx, "vulkan");
        assertEquals("-force-vulkan", engineCommandLine(""));
        // The force flag is appended after any existing arguments, with a single space between
        // them.
        assertEquals("-a -force-vulkan", engineCommandLine("-a"));
        BKSBGameActivity.setApi(ctx, "opengl");
        assertEquals("-force-gles", engineCommandLine(""));
    }

    @Test
    public void twoUnconfirmedForcedBootsFallBackToAuto() throws Exception {
        BKSBGameActivity.setApi(ctx, "vulkan");
        for (int i = 0; i < 3; i++) {
            assertEquals("-force-vulkan", engineCommandLine(""));
            BKSBGameActivity.markBootOk(ctx);
        }
        // These two boots are not confirmed with markBootOk, and their output is not checked.
        engineCommandLine("");
        engineCommandLine("");
        BKSBGameActivity.setApi(ctx, "opengl");
        // Calling setApi again evidently restarts the count, because two more unconfirmed forced
        // boots still keep the flag. The third boot drops it, and getApi then reports "auto".
        assertEquals("-force-gles", engineCommandLine(""));
        assertEquals("-force-gles", engineCommandLine(""));
        assertEquals("", engineCommandLine(""));
        assertEquals("auto", BKSBGameActivity.getApi(ctx));
    }

    /** Serves the display name of content://mods/NAME. */
    public static class Mods extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the picker, picks name with this content (null: cancels) and returns the reply. */
    private String pick(String name, InputStream in) throws Exception {
        // Registers the provider under the "mods" authority so that the activity's display-name
        // query on the picked URI resolves.
        Robolectric.buildContentProvider(Mods.class).create("mods");
        // Encoding keeps spaces and parentheses inside a single path segment, and
        // getLastPathSegment in Mods decodes them back to the raw name.
        Uri uri = Uri.parse("content://mods/" + Uri.encode(name));
        Activity activity = Start.launch(null);
        BKSBGameActivity.openModPicker(activity, tmp.getRoot().getPath(), "ModMenu");
        IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The result must be delivered back with this same request code, so the test asserts it
        // before replying.
        assertEquals(47110, picker.requestCode);
        assertArrayEquals(new String[]{"application/zip", "application/x-zip-compressed", "application/json",
                "text/plain", "application/octet-stream"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        if (in == null) {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        } else {
            // Supplies the bytes the activity will read when it opens the picked URI.
            shadowOf(ctx.getContentResolver()).registerInputStream(uri, in);
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // The reply can arrive after receiveResult returns, so the loop polls up to 600 times at
        // 50 ms each, about 30 seconds. On timeout the last log line is returned as it is, and the
        // caller's assertion fails.
        for (int i = 0; i < 600 && !lastEngineLog().startsWith("UnitySendMessage"); i++) Thread.sleep(50);
        return lastEngineLog().replace("UnitySendMessage ModMenu.OnAndroidModPicked: ", "");
    }

    @Test
    public void pickedModIsCopiedUnderItsCleanedName() throws Exception {
        byte[] bytes = {'P', 'K', 3, 4};
        // Space, '(' and ')' each become '_' while the dot is kept, so "my mod (1).zip" turns into
        // "my_mod__1_.zip".
        File out = new File(tmp.getRoot(), "my_mod__1_.zip");
        assertEquals(out.getAbsolutePath(), pick("my mod (1).zip", new ByteArrayInputStream(bytes)));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void leadingDotIsPrefixed() throws Exception {
        // A name starting with '.' gets a '_' prefix, so "..zip" becomes "_..zip".
        assertEquals(new File(tmp.getRoot(), "_..zip").getAbsolutePath(), pick("..zip", new ByteArrayInputStream(new byte[1])));
    }

    @Test
    public void cancelledPickRepliesEmpty() throws Exception {
        assertEquals("", pick("a.zip", null));
    }

    @Test
    public void modOver64MbIsRefusedAndRemoved() throws Exception {
        // 64 * 1024 * 1024 + 1 = 67108865 bytes, one byte over the limit. The reply is "ERROR:"
        // followed by the reason.
        assertEquals("ERROR:file larger than 64 MB", pick("big.zip", new ByteArrayInputStream(new byte[64 * 1024 * 1024 + 1])));
        assertFalse(new File(tmp.getRoot(), "big.zip").exists());
    }

    @Test
    public void failedCopyLeavesNoPartialFile() throws Exception {
        // The stream yields one byte and then throws on the second read, so the copy fails midway.
        // The reply carries the exception message.
        assertEquals("ERROR:read failed", pick("bad.zip", new InputStream() {
            int n;
            @Override public int read() throws java.io.IOException {
                if (n++ > 0) throw new java.io.IOException("read failed");
                return 1;
            }
        }));
        assertFalse(new File(tmp.getRoot(), "bad.zip").exists());
    }
}
