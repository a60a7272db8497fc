/*
 * A ContentProvider registered under MediaStore.AUTHORITY keeps video, audio and images rows in an
 * in-memory SQLite database, so app code that queries the content resolver sees the rows a test
 * adds. Call install before addMedia, because addMedia inserts through the application's resolver.
 * Each URI picks its table by its path, a numeric last segment narrows query, update and delete to
 * that _id, and a limit query parameter becomes the SQLite LIMIT.
 */
package com.prilara.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The device's MediaStore for tests: video and audio tables in SQLite under the "media" authority. */
public class TestMediaStore extends ContentProvider {
    /**
     * Passing null to SQLiteDatabase.create gives an in-memory database, so the rows last only as
     * long as this provider instance.
     */
    private SQLiteDatabase db;

    public static TestMediaStore install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(TestMediaStore.class).create(info).get();
    }

    /** Writes a file of the given size and adds its MediaStore row; returns the file. */
    public static File addMedia(Uri table, File dir, String name, String mime, int size) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes size zero bytes so the file length matches the SIZE column; if the file
            // already exists, it is overwritten.
            out.write(new byte[size]);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.TITLE, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, size);
        // MediaStore date columns hold seconds, so the milliseconds are divided by 1000; 5999 ms
        // becomes 5.
        v.put(MediaStore.MediaColumns.DATE_ADDED, f.lastModified() / 1000);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
        // Every row gets the same duration of 60000, whatever its size.
        v.put(MediaStore.MediaColumns.DURATION, 60000);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
        return f;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String t : new String[]{"video", "audio", "images"}) {
            // The column names match the MediaStore constants so that app projections resolve;
            // addMedia never sets width, height, bucket_display_name or relative_path, so they
            // stay null.
            db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " duration INTEGER, width INTEGER, height INTEGER, bucket_display_name TEXT, relative_path TEXT)");
        }
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        // Any path without /audio/ or /images/ goes to video, so a files or downloads URI lands in
        // the video table.
        return path.contains("/audio/") ? "audio" : path.contains("/images/") ? "images" : "video";
    }

    private static String byId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment counts as an id: .../video/media/7 adds _id=7, while
        // .../video/media leaves the selection unchanged.
        if (last == null || !last.matches("\\d+")) return selection;
        String idSel = "_id=" + last;
        // The parentheses keep an OR in the caller's selection from escaping the id filter.
        return selection == null ? idSel : "(" + selection + ") AND " + idSel;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        return db.query(table(uri), projection, byId(uri, selection), args, null, null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's id is appended to the table URI the caller passed.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), byId(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, byId(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
