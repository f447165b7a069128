/*
 * Exposes the color and paint tables as a content provider. It takes the table from the last
 * segment of each URI and checks it against a fixed set of names. All calls share the one
 * connection from ColorsDatabase. Reads are always distinct, writes log and swallow database
 * errors, and bulk inserts accept only paint_color and paint_country, one transaction per batch.
 */
package com.zenvetra.nixsensor.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ColorsProvider extends ContentProvider {
    private final static String TAG = ColorsProvider.class.getCanonicalName();
    /**
     * The last path segment of each URI must be one of these names; it becomes the table name in
     * the SQL the database builds.
     */
    private final static Set<String> TABLES = new HashSet<>(Arrays.asList(
            "folder_list", "color_list", "recent_scan_color_list",
            "paint_color", "paint_country", "paint_brand", "paint_address"));
    ColorsDatabase dbHelper;

    /**
     * Throws IllegalArgumentException for an unknown name. query lets it reach the caller, while
     * insert, delete and update catch it and return their failure value.
     */
    private static String checkTable(String tableName) {
        if (!TABLES.contains(tableName)) {
            throw new IllegalArgumentException("Unknown table: " + tableName);
        }
        return tableName;
    }

    /**
     * Creating the helper starts the bundled library import, whose background task calls delete
     * and bulkInsert; they are synchronized with this method so they wait until dbHelper is set.
     */
    @Override
    public synchronized boolean onCreate() {
        // getInstance may open the database and run creation or upgrade on this thread.
        dbHelper = ColorsDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String tableName = uri.getLastPathSegment();
        if("paint_country_distinct".equals(tableName)) tableName = "paint_country";
        checkTable(tableName);
        // distinct is true for every table; on paint_country with a country and state projection,
        // it collapses the one-row-per-color duplicates left by the import.
        Cursor cursor = db.query(true, tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
        // Cursors watch the request URI; of the write methods, only delete calls notifyChange.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = uri.getLastPathSegment();

        try {
            id = db.insert(checkTable(tableName), null, values);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Returns the request URI with the new row id appended, for example color_list/42, or null
        // when the insert failed or the table was unknown.
        if (id != -1) return ContentUris.withAppendedId(uri, id);
        else return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = uri.getLastPathSegment();
        int count = 0;

        try {
            count = db.delete(checkTable(tableName), selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = uri.getLastPathSegment();
        int count = 0;

        try {
            count = db.update(checkTable(tableName), values, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return count;
    }

    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = null;
        if(uri.getLastPathSegment().equals("paint_color")){
            tableName = "paint_color";
        }else if(uri.getLastPathSegment().equals("paint_country")){
            tableName = "paint_country";
        }else{
            // Any other table is refused with -1, and nothing is written.
            return -1;
        }

        if(tableName == null) return -1;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint error, so a bad row
        // is skipped while the rest of the batch commits.
        for (ContentValues value : values) {
            database.insert(tableName, null, value);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Returns 1 for any accepted batch, not the number of rows inserted.
        return 1;
    }
}
