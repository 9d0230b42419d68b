/*
 * Lets Unity save a PNG template to a user-chosen document, import a user-chosen PNG into the app
 * cache, or open a saved template in another app. Save and import hop to the UI thread and attach
 * a headless BridgeFragment under one fixed tag, which blocks a second operation while one is
 * pending. The fragment launches the system document picker once, from onCreate. Its
 * onActivityResult writes or copies the file, and complete sends exactly one Unity message to the
 * success, cancel or error method, then removes the fragment so the tag is free again. Every
 * outcome, including argument errors, reaches Unity through send.
 */
package com.norletix.livery;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Storage Access Framework helpers for livery PNG templates, reporting back to Unity. */
public final class LiveryNativeBridge {
    /**
     * The same tag is used to look up a pending operation and to add a new one.
     */
    private static final String FRAGMENT_TAG = "Norletix.LiveryNativeBridge";
    /**
     * These request codes let onActivityResult tell save from import; results with any other code
     * are ignored.
     */
    private static final int REQUEST_SAVE = 5701;
    private static final int REQUEST_IMPORT = 5702;
    /**
     * The import cap is 32 MiB, which is 33,554,432 bytes.
     */
    private static final long MAX_IMPORT_BYTES = 32L * 1024L * 1024L;
    private static final int MODE_SAVE = 1;
    private static final int MODE_IMPORT = 2;

    private LiveryNativeBridge() {}

    public static void savePng(
            final Activity activity,
            final byte[] pngBytes,
            final String suggestedFileName,
            final String callbackObject,
            final String successMethod,
            final String cancelMethod,
            final String errorMethod
    ) {
        // Argument errors are reported at once on the calling thread, before any UI-thread work.
        if (activity == null) {
            send(callbackObject, errorMethod, "Android activity is unavailable.");
            return;
        }
        if (pngBytes == null || pngBytes.length == 0) {
            send(callbackObject, errorMethod, "The downloaded template is empty.");
            return;
        }

        // The fragment transaction must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BridgeFragment fragment = BridgeFragment.forSave(
                        pngBytes,
                        suggestedFileName,
                        callbackObject,
                        successMethod,
                        cancelMethod,
                        errorMethod);
                attachFragment(activity, fragment, callbackObject, errorMethod);
            }
        });
    }

    public static void pickPng(
            final Activity activity,
            final String callbackObject,
            final String successMethod,
            final String cancelMethod,
            final String errorMethod
    ) {
        if (activity == null) {
            send(callbackObject, errorMethod, "Android activity is unavailable.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BridgeFragment fragment = BridgeFragment.forImport(
                        callbackObject,
                        successMethod,
                        cancelMethod,
                        errorMethod);
                attachFragment(activity, fragment, callbackObject, errorMethod);
            }
        });
    }

    public static void openPng(
            final Activity activity,
            final String pngPath,
            final String callbackObject,
            final String errorMethod
    ) {
        // The path is parsed as a URI string, such as the document URI that savePng passes to its
        // success callback.
        if (activity == null || pngPath == null || pngPath.length() == 0) {
            send(callbackObject, errorMethod, "The saved template is unavailable.");
            return;
        }

        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.parse(pngPath), "image/png");
        // The grant flags let the app the user chooses access the document URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(
                            activity,
                            Intent.createChooser(viewIntent, "Open livery template"));
                } catch (ActivityNotFoundException ignored) {
                    // This catch comes before the generic catch, so a missing viewer gets its own
                    // message.
                    send(callbackObject, errorMethod, "No Android application can open the saved template.");
                } catch (Exception exception) {
                    send(callbackObject, errorMethod, describe(exception));
                }
            }
        });
    }

    /**
     * Logs a fixed debug line, then starts the activity. A null intent is dropped silently, with
     * no callback.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private static void attachFragment(
            Activity activity,
            BridgeFragment fragment,
            String callbackObject,
            String errorMethod
    ) {
        try {
            FragmentManager manager = activity.getFragmentManager();
            // A pending fragment means a picker is still open. The new request is rejected rather
            // than replacing the pending one, whose callbacks would otherwise be lost.
            if (manager.findFragmentByTag(FRAGMENT_TAG) != null) {
                send(callbackObject, errorMethod, "Another livery file operation is already open.");
                return;
            }

            // Committing with allowed state loss lets the add go through even after the activity
            // has saved its state.
            manager.beginTransaction()
                    .add(fragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
            // Running the transaction now creates the fragment, and so opens the picker, before
            // this returns. Failures are then caught here.
            manager.executePendingTransactions();
        } catch (Exception exception) {
            send(callbackObject, errorMethod, describe(exception));
        }
    }

    /**
     * A message goes out only when both the object name and the method name are non-empty. A null
     * message becomes an empty string.
     */
    private static void send(String callbackObject, String method, String message) {
        if (callbackObject != null && callbackObject.length() != 0
                && method != null && method.length() != 0) {
            UnityPlayer.UnitySendMessage(
                    callbackObject,
                    method,
                    message != null ? message : "");
        }
    }

    /**
     * For example, an IOException with message "denied" gives "IOException: denied". A null or
     * empty message gives just "IOException".
     */
    private static String describe(Exception exception) {
        String message = exception.getMessage();
        return exception.getClass().getSimpleName()
                + ((message != null && message.length() != 0) ? ": " + message : "");
    }

    /** Retained headless fragment that opens the document picker and handles its result. */
    public static final class BridgeFragment extends Fragment {
        /**
         * Holds the bytes to write for a save; an import leaves this unset.
         */
        private byte[] pngBytes;
        private String suggestedFileName;
        private String callbackObject;
        private String successMethod;
        private String cancelMethod;
        private String errorMethod;
        private int mode;
        /**
         * Guards against launching the picker a second time for the same fragment instance.
         */
        private boolean pickerOpened;
        /**
         * Once set, later results and completions are ignored, so Unity hears at most one outcome.
         */
        private boolean completed;

        static BridgeFragment forSave(
                byte[] pngBytes,
                String suggestedFileName,
                String callbackObject,
                String successMethod,
                String cancelMethod,
                String errorMethod
        ) {
            BridgeFragment fragment = new BridgeFragment();
            fragment.mode = MODE_SAVE;
            fragment.pngBytes = pngBytes;
            fragment.suggestedFileName = suggestedFileName;
            fragment.setCallbacks(callbackObject, successMethod, cancelMethod, errorMethod);
            return fragment;
        }

        static BridgeFragment forImport(
                String callbackObject,
                String successMethod,
                String cancelMethod,
                String errorMethod
        ) {
            BridgeFragment fragment = new BridgeFragment();
            fragment.mode = MODE_IMPORT;
            fragment.setCallbacks(callbackObject, successMethod, cancelMethod, errorMethod);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance keeps its fields, including the bytes and callback names, across
            // activity recreation. The picker result therefore reaches the same object.
            setRetainInstance(true);
            if (!pickerOpened) {
                pickerOpened = true;
                openPicker();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (completed || (requestCode != REQUEST_SAVE && requestCode != REQUEST_IMPORT)) {
                return;
            }

            // Any result other than OK, such as the user backing out, goes to the cancel method
            // with an empty payload.
            if (resultCode != Activity.RESULT_OK) {
                complete(cancelMethod, "");
                return;
            }

            final Uri documentUri = data == null ? null : data.getData();
            if (documentUri == null) {
                fail("The Android document picker did not return a file.");
                return;
            }

            // Write, copy or size-limit failures all reach Unity as an error message built by
            // describe.
            try {
                if (requestCode == REQUEST_SAVE) {
                    saveTemplate(documentUri);
                } else {
                    importPng(documentUri);
                }
            } catch (Exception exception) {
                fail(describe(exception));
            }
        }

        private void openPicker() {
            try {
                Intent intent;
                int requestCode;
                // A save asks the picker to create a new PNG document titled with the suggested
                // name. An import asks it to open an existing PNG.
                if (mode == MODE_SAVE) {
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_TITLE, suggestedFileName);
                    requestCode = REQUEST_SAVE;
                } else if (mode == MODE_IMPORT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/png");
                    requestCode = REQUEST_IMPORT;
                } else {
                    // An unset mode fails straight away, which also removes the fragment.
                    fail("Unknown livery file operation.");
                    return;
                }
                safedk_Fragment_startActivityForResult_217cff818a3a1b3aacc309b44c0675e4(this, intent, requestCode);
            } catch (ActivityNotFoundException ignored) {
                fail("No Android document picker is available.");
            } catch (Exception exception) {
                fail(describe(exception));
            }
        }

        public static void safedk_Fragment_startActivityForResult_217cff818a3a1b3aacc309b44c0675e4(Fragment fragment,
                Intent intent, int requestCode) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
            if (intent == null) {
                return;
            }
            fragment.startActivityForResult(intent, requestCode);
        }

        /**
         * These names are stored once here and used by complete for every outcome.
         */
        private void setCallbacks(
                String callbackObject,
                String successMethod,
                String cancelMethod,
                String errorMethod
        ) {
            this.callbackObject = callbackObject;
            this.successMethod = successMethod;
            this.cancelMethod = cancelMethod;
            this.errorMethod = errorMethod;
        }

        /**
         * Writes the held bytes in "w" mode. The success payload is the document URI string, which
         * openPng can later open.
         */
        private void saveTemplate(Uri documentUri) throws Exception {
            Context context = getActivity();
            if (context == null) {
                throw new IllegalStateException("Android activity was detached.");
            }
            try (OutputStream output = context.getContentResolver().openOutputStream(documentUri, "w")) {
                // The resolver may return no stream; that is treated as an unwritable document.
                if (output == null) {
                    throw new IllegalStateException("The selected document cannot be written.");
                }
                output.write(pngBytes);
                output.flush();
            }
            complete(successMethod, documentUri.toString());
        }

        private void importPng(Uri documentUri) throws Exception {
            Context context = getActivity();
            if (context == null) {
                throw new IllegalStateException("Android activity was detached.");
            }

            // Imported copies go into a livery-import folder under the cache directory, created on
            // first use.
            File importDirectory = new File(context.getCacheDir(), "livery-import");
            if (!importDirectory.exists() && !importDirectory.mkdirs()) {
                throw new IllegalStateException("The livery import cache could not be created.");
            }
            // The temporary file exists before the source is opened. The finally block below
            // removes it if no stream was obtained.
            File nativeCopy = File.createTempFile("livery_", ".png", importDirectory);
            InputStream input = null;
            try {
                input = context.getContentResolver().openInputStream(documentUri);
            } finally {
                // A failed or empty open leaves no copy behind.
                if (input == null) {
                    //noinspection ResultOfMethodCallIgnored
                    nativeCopy.delete();
                }
            }
            if (input == null) {
                throw new IllegalStateException("The selected document cannot be read.");
            }
            boolean success = false;
            try {
                try (FileOutputStream output = new FileOutputStream(nativeCopy)) {
                    byte[] buffer = new byte[8192];
                    long totalBytes = 0;
                    int read;
                    // Bytes are counted before each write. For example, a 40 MiB file throws on
                    // the chunk whose running total first exceeds 33,554,432, and the partial copy
                    // is then deleted because success is still false.
                    while ((read = input.read(buffer)) != -1) {
                        totalBytes += read;
                        if (totalBytes > MAX_IMPORT_BYTES) {
                            throw new IllegalArgumentException("The selected PNG is too large.");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                    success = true;
                }
            } finally {
                // The source stream is closed whether the copy succeeded or failed.
                input.close();
                if (!success) {
                    //noinspection ResultOfMethodCallIgnored
                    nativeCopy.delete();
                }
            }

            String displayName = "";
            // The display name is looked up only after the copy succeeds. A null cursor, an empty
            // result or a query error leaves it empty.
            try (Cursor cursor = context.getContentResolver().query(
                    documentUri,
                    new String[] {OpenableColumns.DISPLAY_NAME},
                    null,
                    null,
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(0);
                }
            } catch (Exception ignored) {
                // The display name is optional.
            }
            if (displayName == null) {
                displayName = "";
            }

            // The payload is the absolute cache path, a newline, then the display name with any
            // newlines replaced by spaces. The receiver can therefore split on the first newline.
            complete(successMethod, nativeCopy.getAbsolutePath() + "\n" + displayName.replace('\n', ' '));
        }

        /**
         * The first call wins. It sends the message, then removes the fragment, allowing state
         * loss because a result can arrive after the activity has saved its state.
         */
        private void complete(String method, String data) {
            if (completed) {
                return;
            }
            completed = true;
            send(callbackObject, method, data);

            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        /**
         * Every failure path reports through the error method and ends the operation.
         */
        private void fail(String message) {
            complete(errorMethod, message);
        }
    }
}
