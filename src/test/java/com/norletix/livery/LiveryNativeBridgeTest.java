/*
 * Tests LiveryNativeBridge's save, import and open calls with a real Robolectric activity, using
 * FolderDocumentProvider as the document store. answerPicker answers each call that opens a
 * picker. The Unity calls the bridge makes are read back from the log under UnityPlayer.TAG as
 * strings of the form Object.Method(argument).
 */
package com.norletix.livery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveryNativeBridgeTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private Activity activity;
    private File documents;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        documents = FolderDocumentProvider.install(activity);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages come out in the order the bridge sent them, which the list assertions rely on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void save(byte[] bytes) {
        LiveryNativeBridge.savePng(activity, bytes, "red.png", "Bridge", "OnSaved", "OnCancelled", "OnError");
    }

    private void pick() {
        LiveryNativeBridge.pickPng(activity, "Bridge", "OnPicked", "OnCancelled", "OnError");
    }

    /** Answers the open picker as the user would. */
    private void answerPicker(int resultCode, Intent data) {
        // Consumes the open request, so a second picker in the same test is answered with the next
        // request. If no picker was started, request is null and this throws NullPointerException.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        // Idling the main looper runs the bridge's handling of the result, so the messages are
        // there only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savePngWritesTheChosenDocument() throws Exception {
        save(PNG);
        // This peeks rather than takes, so answerPicker can still consume the same request.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("image/png", picker.getType());
        assertEquals("red.png", picker.getStringExtra(Intent.EXTRA_TITLE));

        // The user picks saved.png rather than the suggested red.png. The bytes are expected under
        // the chosen name, and the message carries the full content URI.
        Uri document = FolderDocumentProvider.uriOf("saved.png");
        answerPicker(Activity.RESULT_OK, new Intent().setData(document));

        assertArrayEquals(PNG, Files.readAllBytes(new File(documents, "saved.png").toPath()));
        assertEquals(List.of("Bridge.OnSaved(" + document + ")"), unityMessages());
    }

    @Test
    public void savePngReportsCancelAndErrors() {
        save(PNG);
        // RESULT_CANCELED with no data gives OnCancelled().
        answerPicker(Activity.RESULT_CANCELED, null);
        // An empty byte array is rejected before any picker opens, so it does not block the calls
        // after it.
        save(new byte[0]);
        // A null activity is rejected the same way.
        LiveryNativeBridge.savePng(null, PNG, "red.png", "Bridge", "OnSaved", "OnCancelled", "OnError");
        // This picker is left unanswered, so the next save finds an operation already open and is
        // refused. This call itself logs nothing.
        save(PNG);
        save(PNG);

        assertEquals(List.of("Bridge.OnCancelled()",
                "Bridge.OnError(The downloaded template is empty.)",
                "Bridge.OnError(Android activity is unavailable.)",
                "Bridge.OnError(Another livery file operation is already open.)"), unityMessages());
    }

    @Test
    public void pickPngCopiesTheDocumentIntoTheImportCache() throws Exception {
        Files.write(new File(documents, "blue.png").toPath(), PNG);
        pick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answerPicker(Activity.RESULT_OK, new Intent().setData(FolderDocumentProvider.uriOf("blue.png")));

        // The payload is the copy's path and the display name, split by a newline, as in
        // path\nblue.png. (?s) lets . match that newline, so the whole argument is captured.
        String[] payload = unityMessages().get(0).replaceFirst("(?s)^Bridge\\.OnPicked\\((.*)\\)$", "$1").split("\n");
        File copy = new File(payload[0]);
        assertEquals(new File(activity.getCacheDir(), "livery-import"), copy.getParentFile());
        assertArrayEquals(PNG, Files.readAllBytes(copy.toPath()));
        // The display name comes from FolderDocumentProvider.query, not from the copy's file name.
        assertEquals("blue.png", payload[1]);
    }

    @Test
    public void pickPngRejectsOversizeAndMissingDocuments() throws Exception {
        try (RandomAccessFile large = new RandomAccessFile(new File(documents, "large.png"), "rw")) {
            // That is 32 MiB plus one byte, 33,554,433 bytes in all; setLength extends the file
            // without writing data.
            large.setLength(32L * 1024 * 1024 + 1);
        }
        pick();
        answerPicker(Activity.RESULT_OK, new Intent().setData(FolderDocumentProvider.uriOf("large.png")));
        pick();
        // This result carries no data URI.
        answerPicker(Activity.RESULT_OK, new Intent());

        assertEquals(List.of("Bridge.OnError(IllegalArgumentException: The selected PNG is too large.)",
                "Bridge.OnError(The Android document picker did not return a file.)"), unityMessages());
        // The import folder must exist and be empty: list() would give null if it didn't exist,
        // and no partial copy of the large file may remain.
        assertEquals(0, new File(activity.getCacheDir(), "livery-import").list().length);
    }

    @Test
    public void openPngStartsAChooserToViewTheDocument() {
        Uri document = FolderDocumentProvider.uriOf("saved.png");
        LiveryNativeBridge.openPng(activity, document.toString(), "Bridge", "OnError");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(document, view.getData());
        assertEquals("image/png", view.getType());
        // Masking with grants checks that both flags are set, whatever other flags are present.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, view.getFlags() & grants);

        // An empty URI string gives an error and starts no activity.
        LiveryNativeBridge.openPng(activity, "", "Bridge", "OnError");
        assertEquals(List.of("Bridge.OnError(The saved template is unavailable.)"), unityMessages());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
