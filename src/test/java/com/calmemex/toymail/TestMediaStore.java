package com.calmemex.toymail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store for the tests: pictures by id with their file path (DATA), as the
 * gallery and the media provider would give them.
 */
public class TestMediaStore extends ContentProvider {

    private static final List<String> sPaths = new ArrayList<>();

    public static void install() {
        sPaths.clear();
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    /**
     * A picture the gallery holds; gives its content address.
     */
    public static Uri add(String path) {
        sPaths.add(path);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sPaths.size());
    }

    /**
     * The file path of a picture in the store.
     */
    public static String path(Uri uri) {
        return sPaths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    /**
     * Files handed to another app by path are scanned into the store first.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            String path = extras == null ? arg : ((Uri) extras.getParcelable(Intent.EXTRA_STREAM)).getPath();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        for (int id = 1; id <= sPaths.size(); id++) {
            String path = sPaths.get(id - 1);
            boolean byId = uri.getLastPathSegment().equals(String.valueOf(id));
            boolean byPath = selectionArgs != null && selectionArgs[0].equals(path);
            if (byId || byPath) {
                cursor.addRow(new Object[]{id, path});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return add(values.getAsString(MediaStore.Images.Media.DATA));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
