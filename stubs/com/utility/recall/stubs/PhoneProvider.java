package com.utility.recall.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's call log provider (authority call_log: calls) and contacts providers
 * (authority contacts: people, people/#; authority com.android.contacts: contacts, data/phones).
 * One SQLite file holds them all; query, insert and delete do the real work. The contacts rows of
 * com.android.contacts are the people, with has_phone_number counting their phone rows.
 */
public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("phone_stub.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
                + " type INTEGER, duration INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS people (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE VIEW IF NOT EXISTS contacts AS SELECT _id, name AS display_name,"
                + " (SELECT COUNT(*) FROM phones WHERE contact_id = people._id) AS has_phone_number FROM people");
        return true;
    }

    // the table is the last path segment, or the one before a row id
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String last = path.get(path.size() - 1);
        return last.matches("\\d+") ? path.get(path.size() - 2) : last;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A row id in the uri is ignored here, unlike the real providers, which delete only that
        // row.
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Real providers update rows; this stub always throws.
        throw new UnsupportedOperationException("the app updates no rows");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
