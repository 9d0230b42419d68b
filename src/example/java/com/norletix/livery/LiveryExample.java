/*
 * Runs the whole livery flow once, as a Robolectric test, and prints what it sees: the Unity
 * messages, the viewer that opens the livery, and the snapshot result. pickDocument answers each
 * picker the bridge opens, so both the save and the import land on livery.png in
 * FolderDocumentProvider's folder. The Unity messages are written to the file named by
 * LOGCAT_STUB_FILE before the snapshot is taken, so the snapshot reads them back as the process
 * log.
 */
package com.norletix.livery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norletix.debug.DebugLogcat;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Does the game's part, with Robolectric as the Android host: saves a livery, imports it back
 * through the picker, opens it and takes a logcat snapshot, printing what Unity receives.
 * Run: mvn -q test -Dtest=LiveryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveryExample {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** The user picks the document of that name in the picker that is open. */
    private static void pickDocument(Activity activity, String name) {
        // Takes the request off Robolectric's queue, so the next call answers the next picker and
        // not this one again.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentProvider.uriOf(name)));
        // The bridge handles the result through the main looper, and idling runs it before the
        // next bridge call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FolderDocumentProvider.install(activity);

        LiveryNativeBridge.savePng(activity, PNG, "livery.png", "LiveryMenu", "OnSaved", "OnCancelled", "OnError");
        // This has to come before pickPng: while the save picker is still open, the bridge refuses
        // any other operation.
        pickDocument(activity, "livery.png");
        LiveryNativeBridge.pickPng(activity, "LiveryMenu", "OnImported", "OnCancelled", "OnError");
        pickDocument(activity, "livery.png");
        LiveryNativeBridge.openPng(activity, FolderDocumentProvider.uriOf("livery.png").toString(),
                "LiveryMenu", "OnError");
        System.out.println("Opened: " + shadowOf(activity).getNextStartedActivity());

        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // The console gets the newlines escaped, while the log gets them as spaces. That keeps
            // each message on one line of the log file, although the import message holds a path
            // and a name split by a newline.
            System.out.println("UnitySendMessage: " + item.msg.replace("\n", "\\n"));
            log.append(item.msg.replace('\n', ' ')).append('\n');
        }
        // The logcat stand-in prints this file as the process's log.
        Files.writeString(new File(System.getenv("LOGCAT_STUB_FILE")).toPath(), log);
        File snapshot = new File(activity.getCacheDir(), "snapshot.txt");
        // The limit is 1 << 20 = 1,048,576 bytes, and 2000 is passed as the timeout.
        System.out.println("Snapshot: " + DebugLogcat.appendSnapshot(snapshot.getPath(), 1 << 20, 2000));
    }
}
