package com.norletix.livery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/** The user's document storage behind the picker: the files of one folder, by display name. */
public class FolderDocumentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.norletix.documents";

    /** Installs the provider and gives its folder. */
    public static File install(Context context) {
        // Registers the provider under AUTHORITY. This must run before any URI from uriOf is
        // resolved.
        Robolectric.setupContentProvider(FolderDocumentProvider.class, AUTHORITY);
        return folder(context);
    }

    public static Uri uriOf(String displayName) {
        return Uri.parse("content://" + AUTHORITY + "/" + displayName);
    }

    private static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "documents");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        folder.mkdirs();
        return folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        // There is one row whatever the projection, selection or order, holding the name from the
        // URI. That is the name the bridge reports on import.
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A write mode such as "w" creates and truncates the file, so saving to a new name makes
        // it. Reading a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(folder(getContext()), uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is typed image/png, whether or not its file exists.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Documents change only through openFile; insert, delete and update change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
